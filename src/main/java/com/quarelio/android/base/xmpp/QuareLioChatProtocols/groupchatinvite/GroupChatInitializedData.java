/*
 * Carries a GTIZ group-chat payload of giid, groupCode and result as strings, serialises it with
 * Gson, and decodes it from a ChatProtocolMessage whose data is this type or a Gson LinkedTreeMap.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.groupchatinvite;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class GroupChatInitializedData {
    public static final String keyword = "GTIZ";

    private String giid;
    private String groupCode;
    /**
     * Free text as far as this class goes; nothing here checks or limits its values.
     */
    private String result;


    public String getGiid() {
        return giid;
    }

    public void setGiid(String giid) {
        this.giid = giid;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getJson() {
        final Gson gson = new Gson();

        final String json = gson.toJson(this, this.getClass());
        return json;
    }

    public static GroupChatInitializedData decodeData(ChatProtocolMessage cpm){
        Object data = cpm.getData();
        // Data already of this type is returned as is, so changes made to it reach the message's
        // own payload.
        if (data instanceof GroupChatInitializedData){
            return (GroupChatInitializedData) data;
        }  else if (data instanceof LinkedTreeMap){
            LinkedTreeMap mapData = (LinkedTreeMap) data;
            GroupChatInitializedData ip = new GroupChatInitializedData();
            String giid = (String) mapData.get("giid");
            if (giid != null) ip.setGiid(giid);
            String groupCode = (String)mapData.get("groupCode");
            // Each key is copied only when present; absent ones stay null and are left out of
            // getJson output.
            if (groupCode != null) ip.setGroupCode(groupCode);
            String result = (String) mapData.get("result");
            if (result != null) ip.setResult(result);
            return ip;
        } else {
            return null;
        }
    }

}
