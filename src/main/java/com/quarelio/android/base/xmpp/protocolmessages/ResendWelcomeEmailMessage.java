/*
 * Holds the RSWE email and result strings, writes them as JSON with Gson, and reads them back from
 * a Message payload or a Jackson JsonNode.
 */
package com.quarelio.android.base.xmpp.protocolmessages;

import com.quarelio.android.base.model.messages.Message;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class ResendWelcomeEmailMessage {

    public static final String keyword = "RSWE";

    private String email; //field (variable) for the email
    private String result; //The result send by the server as answer

    public ResendWelcomeEmailMessage()
    {

    }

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
        //Generate json string and return it
        return new Gson().toJson(this, this.getClass());
    }

    /**
     * Reads only result from the payload; email is left null, unlike in the JsonNode decoder.
     */
    @SuppressWarnings("unchecked")
    public static ResendWelcomeEmailMessage decodeData(Message message)
    {
        // The cast assumes a LinkedTreeMap payload; a missing result key leaves result null.
        LinkedTreeMap<String, String> data = (LinkedTreeMap<String, String>) message.getData(); //Extract data json object
        ResendWelcomeEmailMessage result = new ResendWelcomeEmailMessage(); //Init new object
        result.setResult((String) data.get("result")); //Result or null
        return result;
    }

    /**
     * Sets email and result only when their keys exist; asText turns other node types into text
     * and a JSON null into "null".
     */
    public static ResendWelcomeEmailMessage decodeData(JsonNode node) {
        ResendWelcomeEmailMessage result = new ResendWelcomeEmailMessage();

        if (node.get("email") != null)
            result.setEmail(node.get("email").asText());
        if (node.get("result") != null)
            result.setResult(node.get("result").asText());

        return result;
    }

}
