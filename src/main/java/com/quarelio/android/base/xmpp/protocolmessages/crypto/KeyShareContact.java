package com.quarelio.android.base.xmpp.protocolmessages.crypto;

/**
 * A contact that a key is shared with or unshared from, named by e-mail or by qiid.
 */
public class KeyShareContact {
    private String email;
    private String qiid;
    private Integer isGroup;

    public KeyShareContact(String email, String qiid) {
        this.email = email;
        this.qiid = qiid;
    }

    public KeyShareContact(String email, String qiid, Integer isGroup) {
        this(email, qiid);
        this.isGroup = isGroup;
    }

    public String getEmail() { return email; }
    public String getQiid() { return qiid; }
}
