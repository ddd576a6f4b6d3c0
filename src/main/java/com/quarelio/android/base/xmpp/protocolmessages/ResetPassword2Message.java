/*
 * Holds a reset-password reply tagged with the keyword RSP2: an email, a result string, an
 * optional silent flag and a reset code. It serializes itself with Gson. It can be rebuilt from a
 * NewMessage, whose data may already be this type or a Gson-parsed map, or from a Jackson
 * JsonNode.
 */
package com.quarelio.android.base.xmpp.protocolmessages;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class ResetPassword2Message {
    public static final String keyword = "RSP2";

    private String email;
    private String result;
    private Integer silent;
    private String resetCode;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Integer getSilent() {
        return silent;
    }

    public void setSilent(Integer silent) {
        this.silent = silent;
    }

    public String getResetCode() {
        return resetCode;
    }

    public void setResetCode(String resetCode) {
        this.resetCode = resetCode;
    }

    public String getJson() {
        Gson gson = new Gson();
        return gson.toJson(this, getClass());
    }

    public static ResetPassword2Message decodeData(NewMessage message){

        // When the data object is already this type, the same instance is returned, so later
        // changes to it show through the message.
        if (message.getData() instanceof ResetPassword2Message)
        {
            return (ResetPassword2Message)message.getData();
        }else {
            LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) message.getData();

            ResetPassword2Message r = new ResetPassword2Message();
            r.setEmail((String) data.get("email"));
            r.setResult((String) data.get("result"));
            if (data.get("silent") != null) {
                // On this path silent must arrive as a String of decimal digits, so "1" gives 1.
                // Other text throws NumberFormatException, and an absent key leaves silent null.
                r.setSilent(Integer.parseInt((String) data.get("silent")));
            }
            r.setResetCode((String) data.get("resetCode"));
            return r;
        }
    }

    public static ResetPassword2Message decodeData(JsonNode jsonNode) {
        ResetPassword2Message r = new ResetPassword2Message();
        if (jsonNode.get("email") != null) {
            r.setEmail(jsonNode.get("email").asText());
        }
        if (jsonNode.get("result") != null)
        {
            r.setResult(jsonNode.get("result").asText());
        }
        if (jsonNode.get("silent") != null)
        {
            // asInt also converts numeric text, so "1" and 1 both give 1, while text that is not a
            // number gives 0.
            r.setSilent(jsonNode.get("silent").asInt());
        }
        if (jsonNode.get("resetCode") != null)
        {
            r.setResetCode(jsonNode.get("resetCode").asText());
        }

        return r;
    }
}
