/*
 * Holds key-part values for a crypto update and decodes them from two kinds of parsed JSON. The
 * Gson map overload reads only the _new fields and result, the Jackson JsonNode overload reads
 * only kpart1, kpart3 and expo, and getJson writes every non-null field, email included, back out
 * with Gson.
 */
package com.quarelio.android.base.model.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class CryptoUpdateMessage {
    public static final String keyword = "CRUP";
    private String email;
    private String kpart1;
    private String kpart3;
    private String expo;
    private String kpart1_new;
    private String kpart3_new;
    private String expo_new;
    private String result;

    public String getKpart1_new() {
        return kpart1_new;
    }

    public void setKpart1_new(String kpart1_new) {
        this.kpart1_new = kpart1_new;
    }

    public String getKpart3_new() {
        return kpart3_new;
    }

    public void setKpart3_new(String kpart3_new) {
        this.kpart3_new = kpart3_new;
    }

    public String getExpo_new() {
        return expo_new;
    }

    public void setExpo_new(String expo_new) {
        this.expo_new = expo_new;
    }

    public String getresult() {
        return result;
    }

    public void setresult(String result) {
        this.result = result;
    }

    public String getkpart1() {
        return kpart1;
    }

    public void setkpart1(String kpart1) {
        this.kpart1 = kpart1;
    }

    public String getkpart3() {
        return kpart3;
    }

    public void setkpart3(String kpart3) {
        this.kpart3 = kpart3;
    }

    public String getexpo() {
        return expo;
    }

    public void setexpo(String expo) {
        this.expo = expo;
    }

    public String getJson() {
        return new Gson().toJson(this, this.getClass());
    }

    /**
     * Missing keys leave fields null; non-string values make the String casts throw
     * ClassCastException.
     */
    public static CryptoUpdateMessage decodeData(final Message message) {
        final LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) message.getData();
        final CryptoUpdateMessage cryptoUpdateMessage = new CryptoUpdateMessage();
        cryptoUpdateMessage.setKpart1_new((String) map.get("kpart1_new"));
        cryptoUpdateMessage.setKpart3_new((String) map.get("kpart3_new"));
        cryptoUpdateMessage.setExpo_new((String) map.get("expo_new"));
        cryptoUpdateMessage.setresult((String) map.get("result"));
        return cryptoUpdateMessage;
    }

    /**
     * Unlike the map overload, fields absent from the node are skipped and any present value is
     * converted with asText.
     */
    public static CryptoUpdateMessage decodeData(final JsonNode data) {
        final CryptoUpdateMessage message = new CryptoUpdateMessage();

        // JsonNode.get returns null for an absent field, hence the checks; an explicit JSON null
        // is a NullNode whose asText gives the text "null", and a number such as 7 becomes "7".
        if (data.get("kpart1") != null) {
            message.setkpart1(data.get("kpart1").asText());
        }

        if (data.get("kpart3") != null) {
            message.setkpart3(data.get("kpart3").asText());
        }

        if (data.get("expo") != null) {
            message.setexpo(data.get("expo").asText());
        }

        return message;
    }

    /**
     * Neither decodeData overload touches email; only setEmail fills it.
     */
    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
