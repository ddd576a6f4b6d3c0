/*
 * Carries a GTIV group-chat invitation of giid, inviterJid, a name and groupJid, writes it to JSON
 * with Gson, and rebuilds it from a ChatProtocolMessage whose data is this type or a Gson
 * LinkedTreeMap.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.groupchatinvite;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class GroupChatInviteData {
    public static final String keyword = "GTIV";

    private String giid;
    private String inviterJid;
    private String name;
    private String groupJid;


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


    public String getGiid() {
        return giid;
    }

    public void setGiid(String giid) {
        this.giid = giid;
    }


    public String getJson() {
        final Gson gson = new Gson();

        // Passing getClass() serialises the runtime type, so a subclass would also write its own
        // fields.
        final String json = gson.toJson(this, this.getClass());
        return json;
    }

    public static GroupChatInviteData decodeData(ChatProtocolMessage cpm){
        Object data = cpm.getData();
        if (data instanceof GroupChatInviteData){
            return (GroupChatInviteData) data;
        }  else if (data instanceof LinkedTreeMap){
            LinkedTreeMap mapData = (LinkedTreeMap) data;
            GroupChatInviteData ci = new GroupChatInviteData();
            // Values go in without null checks; a missing key sets null, and a non-string value
            // throws ClassCastException out of decodeData.
            ci.setGiid((String)mapData.get("giid"));
            ci.setInviterJid((String)mapData.get("inviterJid"));
            ci.setName((String)mapData.get("name"));
            ci.setGroupJid((String)mapData.get("groupJid"));
            return ci;
        } else {
            // Null or any other data type returns null rather than throwing.
            return null;
        }
    }

}
