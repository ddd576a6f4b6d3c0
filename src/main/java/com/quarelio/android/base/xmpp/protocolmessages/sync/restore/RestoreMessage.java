/*
 * Carries a restore request or reply tagged "QLRE": the challenge values, a list of
 * DeleteFileSystem entries, and result and flag strings. Entries are added one at a time with
 * setFileInfo or replaced wholesale with setFileSystem. decodeData reads only the challenge and
 * the result back from an incoming Message's data map.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.restore;

import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.xmpp.protocolmessages.sync.delete.DeleteFileSystem;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class RestoreMessage {

    private String cXORv;
    private String hashChallenge;
    private DeleteFileSystem FileInfo;
    private ArrayList<DeleteFileSystem> FileSystem;
    private String result;
    private String flag;

    public ArrayList<DeleteFileSystem> getFileSystem() {
        return FileSystem;
    }

    public void setFileSystem(ArrayList<DeleteFileSystem> fileSystem) {
        FileSystem = fileSystem;
    }

    public DeleteFileSystem getFileInfo() {
        return FileInfo;
    }

    /**
     * Appends to the FileSystem list instead of storing a single entry, and creates the list on
     * first use. Two calls add two entries, duplicates included, and a later setFileSystem call
     * discards them.
     */
    public void setFileInfo(DeleteFileSystem FileInfo) {
        if (this.FileSystem == null) {
            this.FileSystem = new ArrayList<DeleteFileSystem>();
        }
        this.FileSystem.add(FileInfo);
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getXorChallenge() {
        return cXORv;
    }

    public void setXorChallenge(String xorChallenge) {
        this.cXORv = xorChallenge;
    }

    public String getHashChallenge() {
        return hashChallenge;
    }

    public void setHashChallenge(String hashChallenge) {
        this.hashChallenge = hashChallenge;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public static final String keyword = "QLRE";

    public static RestoreMessage decodeData(Message message) {
        // Requires the data to be a LinkedTreeMap with String values. The "cXORv" key feeds the
        // XOR challenge, and absent keys leave their fields null.
        LinkedTreeMap<String, String> dataMap = (LinkedTreeMap<String, String>) message.getData();
        RestoreMessage restoreMessage = new RestoreMessage();
        restoreMessage.setXorChallenge(dataMap.get("cXORv"));
        restoreMessage.setResult(dataMap.get("result"));

        return restoreMessage;
    }

}
