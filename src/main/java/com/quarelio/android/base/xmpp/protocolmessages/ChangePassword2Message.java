/*
 * Carries the CHP2 exchange's string fields, serialises them to JSON with Gson and rebuilds them
 * from either a NewMessage payload or a Jackson JsonNode. Both decoders read the same eleven keys,
 * each into the field of the same name, except that hashChallenge goes through setHash. Neither
 * decoder reads hashCode, which only a caller can set.
 */
package com.quarelio.android.base.xmpp.protocolmessages;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class ChangePassword2Message {

    public static final String keyword = "CHP2";

    private String email;
    private String result;
    private String ckPart1;
    private String ckPart3;
    private String cExpo;
    private String cpChallenge;
    private String ekPart1;
    /**
     * Set only through setHashCode; neither decoder fills it, yet getJson includes it when it is
     * non-null.
     */
    private String hashCode;
    private String ekPart3;
    private String eExpo;
    private String epChallenge;
    /**
     * Exposed as getHash and setHash, while getJson and both decoders use the key hashChallenge.
     */
    private String hashChallenge;

    public ChangePassword2Message() {

    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public String getCkPart1() {
        return ckPart1;
    }

    public void setCkPart1(String ckPart1) {
        this.ckPart1 = ckPart1;
    }

    public String getCkPart3() {
        return ckPart3;
    }

    public void setCkPart3(String ckPart3) {
        this.ckPart3 = ckPart3;
    }

    public String getcExpo() {
        return cExpo;
    }

    public void setcExpo(String cExpo) {
        this.cExpo = cExpo;
    }

    public String getCpChallenge() {
        return cpChallenge;
    }

    public void setCpChallenge(String cpChallenge) {
        this.cpChallenge = cpChallenge;
    }

    public String getEkPart1() {
        return ekPart1;
    }

    public void setEkPart1(String ekPart1) {
        this.ekPart1 = ekPart1;
    }
    public String getEkPart3() {
        return ekPart3;
    }

    public void setEkPart3(String ekPart3) {
        this.ekPart3 = ekPart3;
    }

    public String geteExpo() {
        return eExpo;
    }

    public void seteExpo(String eExpo) {
        this.eExpo = eExpo;
    }

    public String getEpChallenge() {
        return epChallenge;
    }

    public void setEpChallenge(String epChallenge) {
        this.epChallenge = epChallenge;
    }

    public String getHash() {
        return hashChallenge;
    }

    public void setHash(String hashChallenge) {
        this.hashChallenge = hashChallenge;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Keys in the output are the field names, e.g. hashChallenge. Gson omits null fields by
     * default, and the static keyword is not written.
     */
    public String getJson()
    {
        return new Gson().toJson(this, this.getClass());
    }

    @SuppressWarnings("unchecked")
    public static ChangePassword2Message decodeData(NewMessage message)
    {
        // A payload already bound to this class is returned as the same object.
        if (message.getData() instanceof ChangePassword2Message) {
            ChangePassword2Message msg = (ChangePassword2Message) message.getData();
            return msg;
        }
        // Any payload that is not this class is treated as a LinkedTreeMap of strings; a missing
        // key leaves that field null.
        LinkedTreeMap<String, String> data = (LinkedTreeMap<String, String>) message.getData();
        ChangePassword2Message result = new ChangePassword2Message();

        result.setEmail((String) data.get("email"));
        result.setCkPart1((String) data.get("ckPart1"));
        result.setCkPart3((String) data.get("ckPart3"));
        result.setcExpo((String) data.get("cExpo"));
        result.setCpChallenge((String) data.get("cpChallenge"));
        result.setEkPart1((String) data.get("ekPart1"));
        result.setEkPart3((String) data.get("ekPart3"));
        result.seteExpo((String) data.get("eExpo"));
        result.setEpChallenge((String) data.get("epChallenge"));
        result.setHash((String) data.get("hashChallenge"));
        result.setResult((String) data.get("result"));
        return result;
    }

    /**
     * Sets only the fields whose keys exist in node, so absent keys stay null. asText gives the
     * text form of non-string nodes, e.g. 5 becomes "5", and an explicit JSON null becomes the
     * text "null".
     */
    public static ChangePassword2Message decodeData(JsonNode node) {
        ChangePassword2Message result = new ChangePassword2Message();
        if (node.get("email") != null)
            result.setEmail(node.get("email").asText());
        if (node.get("ckPart1") != null)
            result.setCkPart1(node.get("ckPart1").asText());
        if (node.get("ckPart3") != null)
            result.setCkPart3(node.get("ckPart3").asText());
        if (node.get("cExpo") != null)
            result.setcExpo(node.get("cExpo").asText());
        if (node.get("cpChallenge") != null)
            result.setCpChallenge(node.get("cpChallenge").asText());
        if (node.get("ekPart1") != null)
            result.setEkPart1(node.get("ekPart1").asText());
        if (node.get("ekPart3") != null)
            result.setEkPart3(node.get("ekPart3").asText());
        if (node.get("eExpo") != null)
            result.seteExpo(node.get("eExpo").asText());
        if (node.get("epChallenge") != null)
            result.setEpChallenge(node.get("epChallenge").asText());
        if (node.get("hashChallenge") != null)
            result.setHash(node.get("hashChallenge").asText());
        if (node.get("result") != null)
            result.setResult(node.get("result").asText());
        return result;
    }

}
