/*
 * Carries a CTIV chat-protocol payload of ciid and inviterJid, writes it to JSON with Gson, and
 * rebuilds it from a ChatProtocolMessage's data when that data is this type or a Gson
 * LinkedTreeMap, returning null otherwise.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class ChatInviteData {
    public static final String keyword = "CTIV";

    private String ciid;
    private String inviterJid;

    public String getCiid() {
        return ciid;
    }

    public void setCiid(String ciid) {
        this.ciid = ciid;
    }


    public String getJson() {
        final Gson gson = new Gson();

        final String json = gson.toJson(this, this.getClass());
        return json;
    }

    public static ChatInviteData decodeData(ChatProtocolMessage cpm){
        Object data = cpm.getData();
        if (data instanceof ChatInviteData){
            return (ChatInviteData) data;
        }  else if (data instanceof LinkedTreeMap){
            LinkedTreeMap mapData = (LinkedTreeMap) data;
            ChatInviteData ce = new ChatInviteData();
            // Set without a null check; an absent key still leaves the field null, which is the
            // same outcome as the guarded decoders in the sibling payload classes.
            ce.setCiid((String)mapData.get("ciid"));
            ce.setInviterJid((String) mapData.get("inviterJid"));
            return ce;
        } else {
            return null;
        }
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public void setInviterJid(String inviterJid) {
        this.inviterJid = inviterJid;
    }
}
