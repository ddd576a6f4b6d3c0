/*
 * Holds a user's registration fields and converts them to and from the JSON data of a protocol
 * message. One decodeData reads a Message and the other a NewMessage, both from the same kind of
 * Gson data map. Both default a missing company to "0" and a missing sendMail to 0, and only the
 * NewMessage version reads authCode. getJson serializes the fields with Gson under their field
 * names, so the JSON key is lang, not language.
 */
package com.quarelio.android.base.model.messages;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

/**
 * This message carries the registration data of a user (email, name,
 * company, language and mail settings).
 */

public class RegistrationMessage {
    public static final String keyword = "RGST";
    private String email;
    private String fname;
    private String lname;
    private String company;
    private String lang;
    private int sendMail;
    private String authCode;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lnamen) {
        this.lname = lnamen;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getLanguage() {
        return lang;
    }

    public void setLanguage(String language) {
        this.lang = language;
    }

    public int getSendMail() {
        return sendMail;
    }

    public void setSendMail(int sendMail) {
        this.sendMail = sendMail;
    }

    /**
     * Both decoders set this from the "result" key; a missing key leaves it null.
     */
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
    
    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getJson()
    {
        return new Gson().toJson(this, getClass());
    }

    public static RegistrationMessage decodeData(Message message)
    {
        LinkedTreeMap treeMap = (LinkedTreeMap) message.getData();

        RegistrationMessage r = new RegistrationMessage();

        // Each value is cast to String, so a field that arrives as a JSON number, which Gson holds
        // as a Double, fails with ClassCastException.
        r.setEmail((String) treeMap.get("email"));
        r.setFname((String) treeMap.get("fname"));
        r.setLname((String) treeMap.get("lname"));
        // The company is kept as text; when absent it becomes "0" rather than null.
        if(treeMap.get("company") == null) {
        	r.setCompany("0");
        } else {
        	r.setCompany((String) treeMap.get("company"));
        }
        r.setLanguage((String) treeMap.get("lang"));
        if(treeMap.get("sendMail") == null) {
            r.setSendMail(0);
        } else {
        	// sendMail must arrive as a string of digits: "1" gives 1, while a numeric 1 fails the
        	// String cast and "1.0" makes parseInt throw NumberFormatException.
        	r.setSendMail(Integer.parseInt((String) treeMap.get("sendMail")));
        }
        r.setResult((String) treeMap.get("result"));

        return r;
    }
    
    /**
     * Mirrors the Message overload step for step and adds authCode, so this decode never leaves
     * authCode null, unlike the Message overload.
     */
    public static RegistrationMessage decodeData(NewMessage message)
    {
        LinkedTreeMap treeMap = (LinkedTreeMap) message.getData();

        RegistrationMessage r = new RegistrationMessage();

        r.setEmail((String) treeMap.get("email"));
        r.setFname((String) treeMap.get("fname"));
        r.setLname((String) treeMap.get("lname"));
        if(treeMap.get("company") == null) {
        	r.setCompany("0");
        } else {
        	r.setCompany((String) treeMap.get("company"));
        }
        r.setLanguage((String) treeMap.get("lang"));
        if(treeMap.get("sendMail") == null) {
            r.setSendMail(0);
        } else {
        	r.setSendMail(Integer.parseInt((String) treeMap.get("sendMail")));
        }

        if(treeMap.get("authCode") == null) {
            // An absent authCode becomes an empty string.
            r.setAuthCode("");
        } else {
        	r.setAuthCode((String) treeMap.get("authCode"));
        }
        
        r.setResult((String) treeMap.get("result"));

        return r;
    }

}
