/*
 * Holds a message tagged with the keyword RGVF: an email, six short fields a to f, encrRV and
 * hashRV, plus name, result and password-hash fields that can only be set. getJson writes every
 * non-null field through Gson. The two decodeData overloads rebuild the same subset of fields from
 * either a Message or a NewMessage whose data is a Gson-parsed map.
 */
package com.quarelio.android.base.xmpp.protocolmessages;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class VerificationMessage {
    public static final String keyword = "RGVF";
    private String email;
    // field names are the JSON keys Gson writes, so they stay short
    private String a;
    private String b;
    private String c;
    private String d;
    private String e;
    private String f;
    private String encrRV;
    private String hashRV;
    /**
     * firstname, lastname, result and passwordHash have setters but no getters. getJson still
     * writes them because Gson reads fields, but neither decodeData fills them, so a decoded
     * message leaves them null.
     */
    private String firstname;
    private String lastname;
    private String result;
    private String passwordHash;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getEncrRV() {
        return encrRV;
    }

    public void setEncrRV (String encrRV) { this.encrRV = encrRV; }

    public String getHashRV() {
        return hashRV;
    }

    public void setHashRV (String hashRV) { this.hashRV = hashRV; }

    public void setFirstname(String firstname) { this.firstname = firstname; }

    public void setLastname(String lastname) { this.lastname = lastname; }

    public void setResult(String result) { this.result = result; }

    public void setPasswordHash(String passwordHash) { this.passwordHash = passwordHash; }

    public String getJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this, getClass());
    }

    /**
     * Copies email, encrRV, hashRV and a to f. A missing key leaves its field null, and a value
     * that is not a String makes the cast throw ClassCastException.
     */
    public static VerificationMessage decodeData(Message message){

        LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) message.getData();

        VerificationMessage gm = new VerificationMessage();
        gm.setEmail((String) data.get("email"));
        gm.setEncrRV((String) data.get("encrRV"));
        gm.setHashRV((String) data.get("hashRV"));
        gm.setA((String) data.get("a"));
        gm.setB((String) data.get("b"));
        gm.setC((String) data.get("c"));
        gm.setD((String) data.get("d"));
        gm.setE((String) data.get("e"));
        gm.setF((String) data.get("f"));

        return gm;
    }

    /**
     * Uses the same key-by-key mapping as the Message overload, so a key added to one must be
     * added to the other or the two decodings will differ.
     */
    public static VerificationMessage decodeData(NewMessage message){

        LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) message.getData();

        VerificationMessage gm = new VerificationMessage();
        gm.setEmail((String) data.get("email"));
        gm.setEncrRV((String) data.get("encrRV"));
        gm.setHashRV((String) data.get("hashRV"));
        gm.setA((String) data.get("a"));
        gm.setB((String) data.get("b"));
        gm.setC((String) data.get("c"));
        gm.setD((String) data.get("d"));
        gm.setE((String) data.get("e"));
        gm.setF((String) data.get("f"));

        return gm;
    }
}
