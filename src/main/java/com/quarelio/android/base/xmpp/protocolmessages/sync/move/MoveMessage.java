/*
 * Holds the fields of a QLMV message: a challenge value, a hash challenge, a result, and an item's
 * id, directory flag and parent id. decodeData builds one from an incoming Message's Gson map but
 * reads only the cXORv and result keys. The other fields stay null until their setters are called.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.move;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.internal.LinkedTreeMap;

public class MoveMessage {
    public static final String keyword = "QLMV";

    private String cXORv;
    private String hashChallenge;
    private String result;

    private String Id;
    private String strIsDir;
    private String parentId;

    public String getHashChallenge() {
        return hashChallenge;
    }

    public void setHashChallenge(String hashChallenge) {
        this.hashChallenge = hashChallenge;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * The accessor pair is named XorChallenge, while the stored field and the map key are both
     * cXORv.
     */
    public String getXorChallenge() {
        return cXORv;
    }

    public void setXorChallenge(String cXORv) {
        this.cXORv = cXORv;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public String getStrIsDir() {
        return strIsDir;
    }

    public void setStrIsDir(String strIsDir) {
        this.strIsDir = strIsDir;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public static MoveMessage decodeData(Message message) {
        // Expects a Gson LinkedTreeMap. Another type throws ClassCastException, and a null map
        // throws NullPointerException.
        LinkedTreeMap mapData = (LinkedTreeMap) message.getData();

        MoveMessage moveMessage = new MoveMessage();

        // A missing key leaves the field null, and a value that is not a String throws
        // ClassCastException.
        moveMessage.setXorChallenge((String) mapData.get("cXORv"));
        moveMessage.setResult((String) mapData.get("result"));

        return moveMessage;
    }
}
