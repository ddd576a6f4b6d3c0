/*
 * Describes a directory creation tagged "QLCD", with parent, id, name and two challenge values.
 * decodeData reads a reply from a NewMessage's data map and fills only the XOR challenge ("cXORv")
 * and the directory id. dirId stays a String, so no number parsing happens here.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.upload;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.google.gson.internal.LinkedTreeMap;

public class CreateDirectoryMessage {

    private String cXORv;
    private String hashChallenge;
    private String parent;
    private String dirId;
    private String dirName;


    public String getHashChallenge() {
        return hashChallenge;
    }

    public void setHashChallenge(String hashChallenge) {
        this.hashChallenge = hashChallenge;
    }

    public String getXorChallenge() {
        return cXORv;
    }

    public void setXorChallenge(String xorChallenge) {
        this.cXORv = xorChallenge;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }


    public String getDirId() {
        return dirId;
    }

    public void setDirId(String dirId) {
        this.dirId = dirId;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }


    public static final String keyword = "QLCD";

    public static CreateDirectoryMessage decodeData(NewMessage message){
        // A payload that is not a LinkedTreeMap, or a value that is not a String, throws
        // ClassCastException; missing keys give null fields.
        LinkedTreeMap<String, String> dataMap = (LinkedTreeMap<String, String>) message.getData();
        CreateDirectoryMessage createDirectoryMessage = new CreateDirectoryMessage();

        createDirectoryMessage.setXorChallenge(dataMap.get("cXORv"));
        createDirectoryMessage.setDirId(dataMap.get("dirId"));

        return createDirectoryMessage;
    }

}
