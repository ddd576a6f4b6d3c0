/*
 * Carries a GTAC group-chat payload of giid, inviter and group JIDs, a name, a group code and a
 * created flag. getJson writes the non-null fields through Gson, and decodeData rebuilds an
 * instance from a ChatProtocolMessage by copying each string found in a Gson LinkedTreeMap and
 * leaving absent keys null.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.groupchatinvite;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class GroupChatAcceptData {
    public static final String keyword = "GTAC";

    private String giid;
    private String inviterJid;
    private String name;
    private String groupJid;
    private String groupCode;
    /**
     * Holds the text "true" or "false" rather than a boolean, so it travels as a JSON string; it
     * stays null until setIsCreated runs.
     */
    private String isCreated;


    public String getGiid() {
        return giid;
    }

    public void setGiid(String giid) {
        this.giid = giid;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public void setInviterJid(String inviterJid) {
        this.inviterJid = inviterJid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupJid() {
        return groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public boolean getIsCreated() {
        // Null reads as false, so a payload without isCreated cannot be told apart from one sent
        // as "false".
        return "true".equals(isCreated);
    }

    public void setIsCreated(boolean isCreated) {
        this.isCreated = isCreated ? "true" : "false";
    }


    public String getJson() {
        final Gson gson = new Gson();

        final String json = gson.toJson(this, this.getClass());
        return json;
    }

    public static GroupChatAcceptData decodeData(ChatProtocolMessage cpm){
        Object data = cpm.getData();
        // An in-process payload that was never serialised comes back as the same object, not a
        // copy.
        if (data instanceof GroupChatAcceptData){
            return (GroupChatAcceptData) data;
        }  else if (data instanceof LinkedTreeMap){
            LinkedTreeMap mapData = (LinkedTreeMap) data;
            GroupChatAcceptData ip = new GroupChatAcceptData();
            String giid = (String) mapData.get("giid");
            if (giid != null) ip.setGiid(giid);
            String inviterJid = (String)mapData.get("inviterJid");
            if (inviterJid != null) ip.setInviterJid(inviterJid);
            String name = (String) mapData.get("name");
            if (name != null) ip.setName(name);
            String groupJid = (String) mapData.get("groupJid");
            if(groupJid != null) ip.setGroupJid(groupJid);
            String groupCode = (String) mapData.get("groupCode");
            if(groupCode != null) ip.setGroupCode(groupCode);
            String isCreated = (String) mapData.get("isCreated");
            // Only the exact text "true" gives true: "True" or "1" set "false", and a missing key
            // stays null.
            if(isCreated != null) ip.setIsCreated(isCreated.equals("true"));
            return ip;
        } else {
            // Any other data, including null, yields null, so callers must check the result.
            return null;
        }
    }

}
