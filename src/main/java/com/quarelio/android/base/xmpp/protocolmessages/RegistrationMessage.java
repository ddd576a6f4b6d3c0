package com.quarelio.android.base.xmpp.protocolmessages;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

/**
 * Payload of the RGST exchange. decodeData takes a Message from the model package, not a
 * NewMessage.
 */
public class RegistrationMessage {

    public static final String keyword = "RGST";

    private String email; //Email of the user
    private String fname; //First name of the user
    private String lname; //Last name of the user
    private int company; //Company id of the user
    private String lang; //Preferred language
    private int sendMail; //If the user should receive email or not
    private String result; //The result send by the server as answer

    public RegistrationMessage()
    {

    }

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

    public void setLname(String lname) {
        this.lname = lname;
    }

    public int getCompany() {
        return company;
    }

    public void setCompany(int company) {
        this.company = company;
    }

    public String getLanguage() {
        return lang;
    }

    public void setLanguage(String lang) {
        this.lang = lang;
    }

    public int getSendMail() {
        return sendMail;
    }

    public void setSendMail(int sendMail) {
        this.sendMail = sendMail;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getJson()
    {
        return new Gson().toJson(this, this.getClass());
    }

    @SuppressWarnings("unchecked")
    public static RegistrationMessage decodeData(Message message)
    {
        // A payload that is not a LinkedTreeMap throws ClassCastException here.
        LinkedTreeMap<String, String> data = (LinkedTreeMap<String, String>) message.getData();
        RegistrationMessage result = new RegistrationMessage();
        result.setEmail((String) data.get("email")); //Set email or null
        result.setFname((String) data.get("fname")); //Set first name or null
        result.setLname((String) data.get("lname")); //Set last name or null
        // company and sendMail are read as digit strings, e.g. "12" becomes 12; a numeric JSON
        // value, parsed by Gson as Double, fails the String cast, and non-digit text throws
        // NumberFormatException.
        if (data.get("company") == null) //Check if company is not included
            result.setCompany(0); //Set company id to 0 when not included
        else
            result.setCompany(Integer.parseInt((String) data.get("company"))); //Set new company id
        result.setLanguage((String) data.get("lang")); //Set language or null
        if (data.get("sendMail") == null) //Check if sendMail is not included
            result.setSendMail(0); //Set sendMail to 0 when not included
        else
            result.setSendMail(Integer.parseInt((String) data.get("sendMail"))); //Set new sendMail value
        result.setResult((String) data.get("result")); //Result or null
        return result;
    }

}
