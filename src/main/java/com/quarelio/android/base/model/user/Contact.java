/*
 * Every field is set once by the constructor, without checks, and only read afterwards; company is
 * a primitive int, so unlike the string fields it can never be null.
 */
package com.quarelio.android.base.model.user;

/**
 * One contact as the contacts protocol (CNTC) returns it, with the server's result for it.
 */
public class Contact {
    private String email;
    private String fname;
    private String lname;
    private String qiid;
    private int company;
    /**
     * The server's result for this one contact, kept beside the contact's own fields.
     */
    private String result;

    public Contact(String email, String fname, String lname, String qiid, int company, String result) {
        this.email = email;
        this.fname = fname;
        this.lname = lname;
        this.qiid = qiid;
        this.company = company;
        this.result = result;
    }

    public String getEmail() { return email; }
    public String getFname() { return fname; }
    public String getLname() { return lname; }
    public String getQiid() { return qiid; }
    public int getCompany() { return company; }
    public String getResult() { return result; }
}
