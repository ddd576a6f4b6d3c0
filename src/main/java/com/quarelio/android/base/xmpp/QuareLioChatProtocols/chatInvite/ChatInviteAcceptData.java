/*
 * Carries a CTAC chat-protocol payload of a ciid, two JIDs and a send-intent flag, writes it as
 * JSON through Gson, and rebuilds it from a ChatProtocolMessage's data when that data is already
 * this type or a Gson LinkedTreeMap; any other data gives null.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class ChatInviteAcceptData {
    public static final String keyword = "CTAC";

    private String ciid;
    private String inputJid;
    private String outputJid;
    /**
     * Stored as the text "true" or "false" rather than as a boolean, so the JSON value is a string
     * and decodeData can read it back with a String cast.
     */
    private String sendChatIntent;


    public String getCiid() {
        return ciid;
    }

    public void setCiid(String ciid) {
        this.ciid = ciid;
    }

    public String getInputJid() {
        return inputJid;
    }

    public void setInputJid(String inputJid) {
        this.inputJid = inputJid;
    }

    public String getOutputJid() {
        return outputJid;
    }

    public void setOutputJid(String outputJid) {
        this.outputJid = outputJid;
    }

    public boolean getSendChatIntent() {
        // Only exactly "true" reads as true; null, "false" or any other text, including "TRUE",
        // reads as false.
        return "true".equals(sendChatIntent);
    }

    public void setSendChatIntent(boolean sendChatIntent) {
        this.sendChatIntent = sendChatIntent ? "true" : "false";
    }


    public String getJson() {
        final Gson gson = new Gson();

        final String json = gson.toJson(this, this.getClass());
        return json;
    }

    public static ChatInviteAcceptData decodeData(ChatProtocolMessage cpm){
        Object data = cpm.getData();
        if (data instanceof ChatInviteAcceptData){
            return (ChatInviteAcceptData) data;
        }  else if (data instanceof LinkedTreeMap){
            LinkedTreeMap mapData = (LinkedTreeMap) data;
            ChatInviteAcceptData ip = new ChatInviteAcceptData();
            String ciid = (String)mapData.get("ciid");
            if (ciid != null) ip.setCiid(ciid);
            String inputJid = (String)mapData.get("inputJid");
            if (inputJid != null) ip.setInputJid(inputJid);
            String outputJid = (String)mapData.get("outputJid");
            if (outputJid != null) ip.setOutputJid(outputJid);
            String sendChatIntent = (String)mapData.get("sendChatIntent");
            // A missing key leaves the flag null, which reads as false and which getJson omits; a
            // value such as "yes" decodes to false.
            if (sendChatIntent != null) ip.setSendChatIntent(sendChatIntent.equals("true"));
            return ip;
        } else {
            return null;
        }
    }

}
