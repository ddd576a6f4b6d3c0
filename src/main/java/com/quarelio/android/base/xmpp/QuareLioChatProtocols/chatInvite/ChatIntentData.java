/*
 * Holds the three string fields of a CTIT chat-protocol payload, serialises them to JSON with
 * Gson, and rebuilds an instance from a ChatProtocolMessage whose data is either already this type
 * or the LinkedTreeMap that Gson makes from untyped JSON.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class ChatIntentData {
    /**
     * Static, so Gson leaves it out of getJson output; getJson writes only ciid, ciidHash and
     * result, and skips any that are null.
     */
    public static final String keyword = "CTIT";

    private String ciid;
    private String ciidHash;
    private String result;


    public String getCiidHash() {
        return ciidHash;
    }

    public void setCiidHash(String ciidHash) {
        this.ciidHash = ciidHash;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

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

    public static ChatIntentData decodeData(ChatProtocolMessage cpm){
        Object data = cpm.getData();
        if (data instanceof ChatIntentData){
            return (ChatIntentData) data;
        }  else if (data instanceof LinkedTreeMap){
            LinkedTreeMap mapData = (LinkedTreeMap) data;
            ChatIntentData ip = new ChatIntentData();
            String ciid = (String) mapData.get("ciid");
            if (ciid != null) ip.setCiid(ciid);
            ip.setCiidHash((String) mapData.get("ciidHash"));
            ip.setResult((String) mapData.get("result"));
            return ip;
        } else {
            return null;
        }
    }

}
