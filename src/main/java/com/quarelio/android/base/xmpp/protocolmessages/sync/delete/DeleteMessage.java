/*
 * Carries the fields of a message tagged QLDE and builds one from an incoming Message's map data.
 * decodeData reads only the cXORv and result entries. The hash challenge, flag and file entries
 * stay null until their setters are called.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.delete;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class DeleteMessage {

    public static final String keyword = "QLDE";

    private String cXORv;
    private String hashChallenge;
    private String result;
    private String flag;
    private DeleteFileSystem FileInfo;
    private ArrayList<DeleteFileSystem> FileSystem;

    public ArrayList<DeleteFileSystem> getFileSystem() {
        return FileSystem;
    }

    public void setFileSystem(ArrayList<DeleteFileSystem> FileSystem) {
        this.FileSystem = FileSystem;
    }

    public DeleteFileSystem getFileInfo() {
        return FileInfo;
    }

    /**
     * Appends the given entry to the FileSystem list and creates the list on the first call.
     * Repeated calls accumulate entries, including duplicates and nulls, and the FileInfo field is
     * not assigned here.
     */
    public void setFileInfo(DeleteFileSystem FileInfo) {
        if (this.FileSystem==null){
            this.FileSystem=new ArrayList<DeleteFileSystem>();
        }
        this.FileSystem.add(FileInfo);
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getXorChallenge(){
        return cXORv;
    }

    public void setXorChallenge(String cXORv){
        this.cXORv = cXORv;
    }

    public String getHashChallenge(){
        return hashChallenge;
    }

    public void setHashChallenge(String hashChallenge){
        this.hashChallenge = hashChallenge;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public static DeleteMessage decodeData(Message message){
        // Expects getData() to be a Gson LinkedTreeMap. Any other type throws ClassCastException,
        // and a null map throws NullPointerException at the first get.
        LinkedTreeMap mapData = (LinkedTreeMap) message.getData();

        DeleteMessage deleteMessage = new DeleteMessage();

        // A missing key leaves the field null, and a value that is not a String throws
        // ClassCastException.
        deleteMessage.setXorChallenge((String) mapData.get("cXORv"));
        deleteMessage.setResult((String) mapData.get("result"));

        return deleteMessage;
    }
}
