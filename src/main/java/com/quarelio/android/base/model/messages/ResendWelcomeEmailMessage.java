/*
 * Holds the address for a welcome-email resend and the server's result. They are decoded either
 * from a Message's Gson data map or from a Jackson JSON tree. getJson writes email and result back
 * out under the same names.
 */
package com.quarelio.android.base.model.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

/**
 * This message contains the email address to resend the welcome email to.
 */
public class ResendWelcomeEmailMessage {
    public static final String keyword = "RSWE";
    private String email;
    private String result;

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

    public String getJson()
    {
        return new Gson().toJson(this, getClass());
    }

    public static ResendWelcomeEmailMessage decodeData(Message message)
    {
        LinkedTreeMap treeMap = (LinkedTreeMap)message.getData();

        ResendWelcomeEmailMessage r = new ResendWelcomeEmailMessage();

        // Only result is taken from a Message; email stays null.
        r.setResult((String) treeMap.get("result"));

        return r;
    }

    public static ResendWelcomeEmailMessage decodeData(JsonNode node)
    {
        ResendWelcomeEmailMessage r = new ResendWelcomeEmailMessage();

        // JsonNode.get returns null for an absent field, so each value is read only if present.
        // asText renders non-text nodes as text: a number 5 gives "5", and an explicit JSON null
        // gives "null".
        if(node.get("email") != null) {
            r.setEmail(node.get("email").asText());
        }

        if(node.get("result") != null) {
            r.setResult(node.get("result").asText());
        }

        return r;
    }
}
