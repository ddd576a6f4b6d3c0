/*
 * Holds the fields of an RPDL response and fills them from an incoming Message's Gson map via
 * decodeData. transaction and fileSize start at -1 and keep that value whenever their key is
 * absent or the map is null. The string fields stay null in those cases.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.download;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.internal.LinkedTreeMap;

public class RepoDownloadMessage {

    public static final String keyword = "RPDL";

    private Integer transaction = -1;
    private Long fileSize = -1L;
    private String serverUrl;
    private String filePart;
    private String error;
    private String stackTrace;

    public RepoDownloadMessage() {

    }

    public Integer getTransaction() {
        return transaction;
    }

    public void setTransaction(Integer transaction) {
        this.transaction = transaction;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFilesize(Long fileSize) {
        this.fileSize = fileSize;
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

    public static RepoDownloadMessage decodeData(Message retMsg) {

        // A map of any type other than LinkedTreeMap throws ClassCastException here.
        LinkedTreeMap mapData = (LinkedTreeMap) retMsg.getData();

        RepoDownloadMessage repoDownloadMessage = new RepoDownloadMessage();

        // A null map returns the object with its defaults instead of failing.
        if (mapData != null) {
            if (mapData.containsKey("transaction")) {
                Object transaction = mapData.get("transaction");
                // Gson delivers JSON numbers as Double, so 42.0 becomes 42 through intValue and
                // any fraction is dropped. Any other value is cast to String and parsed, so "42"
                // also works. Non-numeric text or a null value makes parseInt throw
                // NumberFormatException.
                if (transaction instanceof Double) {
                    repoDownloadMessage.setTransaction(((Double) transaction).intValue());
                } else {
                    repoDownloadMessage.setTransaction(Integer.parseInt((String) mapData.get("transaction")));
                }
            }

            if (mapData.containsKey("fileSize")) {
                // Unlike transaction, fileSize must arrive as a string of digits such as "2048". A
                // JSON number arrives as Double, and the String cast then throws
                // ClassCastException.
                repoDownloadMessage.setFilesize(Long.parseLong((String) mapData.get("fileSize")));
            }

            // Missing keys leave these fields null.
            repoDownloadMessage.setServerUrl((String) mapData.get("serverUrl"));

            repoDownloadMessage.setFilePart((String) mapData.get("filePart"));

            repoDownloadMessage.setError((String) mapData.get("error"));
            repoDownloadMessage.setStackTrace((String) mapData.get("stackTrace"));
        }

        return repoDownloadMessage;
    }
}
