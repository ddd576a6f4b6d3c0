/*
 * Holds the fields of a rename request or reply tagged with the keyword "QLRN". getJson turns the
 * whole object into JSON with Gson, and decodeData builds a new instance from the key/value map
 * carried by an incoming Message. Decoding fills only cXorV and result, so the name, id, directory
 * flag and hash challenge of a decoded instance stay at their defaults: null, or 0 for strIsDir.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.rename;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class RenameMessage {

    private String newName;
    private String cXorV;
    private String result;
    private int strIsDir;
    private String strId;
    private String hashChallenge;

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getcXorV() {
        return cXorV;
    }

    public void setcXORv(String cXorV) {
        this.cXorV = cXorV;
    }


    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getStrIsDir() {
        return strIsDir;
    }


    public void setStrIsDir(int strIsDir) {
        this.strIsDir = strIsDir;
    }

    public String getStrId() {
        return strId;
    }

    public void setStrId(String strId) {
        this.strId = strId;
    }

    public String getHashChallenge() {
        return hashChallenge;
    }

    public void setHashChallenge(String hashChallenge) {
        this.hashChallenge = hashChallenge;
    }

    public static final String keyword = "QLRN";

    /**
     * Gson names each key after its Java field, leaves out null fields and skips the static
     * keyword.
     */
    public String getJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this, this.getClass());
        return json;
    }


    public static RenameMessage decodeData(Message message){
        // The message data must be a LinkedTreeMap whose values are Strings, or a
        // ClassCastException follows; a missing key leaves that field null.
        LinkedTreeMap<String, String> dataMap = (LinkedTreeMap<String, String>) message.getData();
        RenameMessage renameMessage = new RenameMessage();
        renameMessage.setcXORv(dataMap.get("cXORv"));
        renameMessage.setResult(dataMap.get("result"));

        return renameMessage;
    }

}
