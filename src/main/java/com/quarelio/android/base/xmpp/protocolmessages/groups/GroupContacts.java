/*
 * Plain holder for one group member's email and qiid, plus an optional result string and an
 * optional is_owner Integer. The three constructors differ only in how many trailing fields they
 * take, and each omitted field is set to null. LeaveGroupMessage uses the two-argument form, and
 * CreateGroupMessage uses the three-argument form for its results.
 */
package com.quarelio.android.base.xmpp.protocolmessages.groups;

public class GroupContacts {
    private String email;
    private String qiid;
    private String result;
    private Integer is_owner;

    public GroupContacts(String email,String qiid) {
        this.email = email;
        this.qiid = qiid;
        this.result = null;
        this.is_owner = null;
    }

    public GroupContacts(String email,String qiid,String result) {
        this.email = email;
        this.qiid = qiid;
        this.result = result;
        this.is_owner = null;
    }

    public GroupContacts(String email,String qiid,String result,Integer is_owner) {
        this.email = email;
        this.qiid = qiid;
        this.result = result;
        this.is_owner = is_owner;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getQiid() {
        return qiid;
    }

    public void setQiid(String qiid) {
        this.qiid = qiid;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Integer getIs_owner() {
        return is_owner;
    }

    public void setIs_owner(Integer is_owner) {
        this.is_owner = is_owner;
    }
}
