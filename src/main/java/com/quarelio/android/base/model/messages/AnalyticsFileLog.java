package com.quarelio.android.base.model.messages;

/**
 * One event in a file's analytics log (ALTC M4): what was done, with what status, when, where
 * and by whom.
 */
public class AnalyticsFileLog {
    private String action;
    private String status;
    private String date;
    private String country;
    private String state;
    private String city;
    private String qiid;

    public void setAction(String action) { this.action = action; }
    public void setStatus(String status) { this.status = status; }
    public void setDate(String date) { this.date = date; }
    public void setCountry(String country) { this.country = country; }
    public void setState(String state) { this.state = state; }
    public void setCity(String city) { this.city = city; }
    public void setQiid(String qiid) { this.qiid = qiid; }
}
