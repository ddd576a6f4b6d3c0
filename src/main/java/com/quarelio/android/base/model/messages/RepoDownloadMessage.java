/*
 * Decodes a repository download reply from a Message's Gson data map into the server url, the file
 * part name and any error and stack trace. decodeData copies those four keys. transaction is boxed
 * so it can stay null, and only its setter fills it.
 */
package com.quarelio.android.base.model.messages;

import com.google.gson.internal.LinkedTreeMap;

/**
 * This message contains the server url and the name of a file part to download.
 */
public class RepoDownloadMessage {
    public static final String keyword = "RPDL";
    private String serverUrl;	
    private Integer transaction;
    private String filePart;
    private String error;
    private String stackTrace;

    public Integer getTransaction() {
        return transaction;
    }

    public void setTransaction(Integer transaction) {
        this.transaction = transaction;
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

    public void setFilePart(String filePart) {
        this.filePart = filePart;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public static RepoDownloadMessage decodeData(Message message)
    {
        LinkedTreeMap treeMap = (LinkedTreeMap)message.getData();

        RepoDownloadMessage r = new RepoDownloadMessage();

        // Keys absent from the map give null fields; each present value must be a string or the
        // cast throws ClassCastException.
        r.setServerUrl((String) treeMap.get("serverUrl"));
        r.setFilePart((String) treeMap.get("filePart"));
        r.setError((String) treeMap.get("error"));
        r.setStackTrace((String) treeMap.get("stackTrace"));

        return r;
    }

}
