/*
 * Holds the fields of a QLDL response and rebuilds one from an incoming Message's Gson map through
 * decodeData. Most values are strings copied straight from map keys of the same name. fileSize is
 * converted to a Long, and result falls back to the status key. Each xor field has a Base64
 * counterpart that is read from its own key, with no conversion between the two forms here. Any
 * field whose key is missing stays null.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.download;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.internal.LinkedTreeMap;

public class DownloadMessage {

    public static final String keyword = "QLDL";

    private String xorChallenge;
    private String xorFileId;

    private String xorChecksum;
    private Long fileSize;
    private String result;
    private String error;
    private String stackTrace;


    private String xorFileName;
    private String xorTransaction;
    private String xorPort;
    private String xorRepo;

    private String xorFileNameBase64;
    private String xorTransactionBase64;
    private String xorRepoBase64;
    private String xorPortBase64;

    public String getXorChallenge() {
        return xorChallenge;
    }

    public void setXorChallenge(String xorChallenge) {
        this.xorChallenge = xorChallenge;
    }

    public String getXorFileId() {
        return xorFileId;
    }

    public void setXorFileId(String xorFileId) {
        this.xorFileId = xorFileId;
    }

    public String getXorChecksum() {
        return xorChecksum;
    }

    public void setXorChecksum(String xorChecksum) {
        this.xorChecksum = xorChecksum;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getXorFileName() {
        return xorFileName;
    }

    public void setXorFileName(String xorFileName) {
        this.xorFileName = xorFileName;
    }

    public String getXorFileNameBase64() {
        return xorFileNameBase64;
    }

    public void setXorFileNameBase64(String xorFileNameBase64) {
        this.xorFileNameBase64 = xorFileNameBase64;
    }

    public String getXorTransaction() {
        return xorTransaction;
    }

    public void setXorTransaction(String xorTransaction) {
        this.xorTransaction = xorTransaction;
    }

    public String getXorTransactionBase64() {
        return xorTransactionBase64;
    }

    public void setXorTransactionBase64(String xorTransactionBase64) {
        this.xorTransactionBase64 = xorTransactionBase64;
    }

    public String getXorRepo() {
        return xorRepo;
    }

    public void setXorRepo(String xorRepo) {
        this.xorRepo = xorRepo;
    }

    public String getXorRepoBase64() {
        return xorRepoBase64;
    }

    public void setXorRepoBase64(String xorRepoBase64) {
        this.xorRepoBase64 = xorRepoBase64;
    }

    public String getXorPort() {
        return xorPort;
    }

    public String getXorPortBase64() {
        return xorPortBase64;
    }

    public void setXorPort(String xorPort) {
        this.xorPort = xorPort;
    }

    public void setXorPortBase64(String xorPortBase64) {
        this.xorPortBase64 = xorPortBase64;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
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

    public static DownloadMessage decodeData(Message retMsg) {

        // Expects a Gson LinkedTreeMap. Another type throws ClassCastException, and a null map
        // fails with NullPointerException on the first get.
        LinkedTreeMap mapData = (LinkedTreeMap) retMsg.getData();

        DownloadMessage downloadMessage = new DownloadMessage();

        // Every cast below throws ClassCastException if Gson delivered a number or object instead
        // of a string for that key.
        downloadMessage.setXorChallenge((String) mapData.get("xorChallenge"));
        downloadMessage.setXorFileId((String) mapData.get("xorFileId"));
        downloadMessage.setXorChecksum((String) mapData.get("xorChecksum"));
        downloadMessage.setXorPort((String) mapData.get("xorPort"));

        // Gson parses JSON numbers into Double, so the value is turned into text and reparsed as a
        // Double, which also accepts a numeric string. longValue then drops any fraction, so
        // 1048576.0 becomes 1048576L. Text that is not a number throws NumberFormatException, and
        // a missing or null key leaves fileSize null.
        if (mapData.get("fileSize") != null) {
            downloadMessage.setFileSize((new Double(String.valueOf(mapData.get("fileSize")))).longValue());
        }
        downloadMessage.setXorFileName((String) mapData.get("xorFileName"));
        downloadMessage.setXorTransaction((String) mapData.get("xorTransaction"));
        downloadMessage.setXorPort((String) mapData.get("xorPort"));
        downloadMessage.setXorRepo((String) mapData.get("xorRepo"));

        // The Base64 variants come from separate keys and are stored as sent, without decoding or
        // checking them against the plain fields.
        downloadMessage.setXorFileNameBase64((String) mapData.get("xorFileNameBase64"));
        downloadMessage.setXorTransactionBase64((String) mapData.get("xorTransactionBase64"));
        downloadMessage.setXorPortBase64((String) mapData.get("xorPortBase64"));
        downloadMessage.setXorRepoBase64((String) mapData.get("xorRepoBase64"));

        // Prefers result, and takes status only when result is absent or null. For example, a map
        // holding just status "ok" yields result "ok". If both keys are missing, the result is
        // null.
        String responseResult = mapData.get("result") != null ? (String) mapData.get("result") : (String) mapData.get("status");
        downloadMessage.setResult(responseResult);

        // Error details are copied as given, and both stay null on a response that reports no
        // error.
        downloadMessage.setError((String) mapData.get("error"));
        downloadMessage.setStackTrace((String) mapData.get("stackTrace"));

        return downloadMessage;
    }
}
