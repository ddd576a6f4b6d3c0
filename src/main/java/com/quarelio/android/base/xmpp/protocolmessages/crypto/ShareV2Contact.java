package com.quarelio.android.base.xmpp.protocolmessages.crypto;

/**
 * The target of one share: an e-mail or a qiid, with isGroup set for a group target. Null
 * fields are left out of the KSV2 M3 JSON.
 */
public class ShareV2Contact {
    private String email;
    private String qiid;
    private Integer isGroup;

    public ShareV2Contact(String email, String qiid) {
        this.email = email;
        this.qiid = qiid;
    }

    public void setIsGroup(Integer isGroup) {
        this.isGroup = isGroup;
    }
}
