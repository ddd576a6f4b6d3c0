/*
 * Holds a reply tagged "RPUL" with a result, a server URL, a file part and a transaction number.
 * decodeData copies the three string keys from a NewMessage's data map, and getJson serializes the
 * object with Gson.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.upload;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class RepoUploadMessage {

    private String result;
    private String serverUrl;
    private String filePart;
    /**
     * Boxed so it stays null until setTransaction is called. decodeData never sets it, so the JSON
     * of a decoded instance has no transaction key.
     */
    private Integer transaction;

    public Integer getTransaction() {
        return transaction;
    }

    public void setTransaction(int txnNo) {
        this.transaction = txnNo;
    }


    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFilePart() {
        return filePart;
    }

    public void setFilePart(String rcvPart) {
        this.filePart = rcvPart;
    }

    public static final String keyword = "RPUL";

    public String getJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this, this.getClass());
        return json;
    }

    public static RepoUploadMessage decodeData(NewMessage message){
        // Values must be Strings inside a LinkedTreeMap, or the casts throw ClassCastException.
        LinkedTreeMap<String, String> dataMap = (LinkedTreeMap<String, String>) message.getData();
        RepoUploadMessage repoUploadMessage = new RepoUploadMessage();
        repoUploadMessage.setServerUrl(dataMap.get("serverUrl"));
        repoUploadMessage.setResult(dataMap.get("result"));
        repoUploadMessage.setFilePart(dataMap.get("filePart"));

        return repoUploadMessage;
    }

}
