/*
 * Holds the parameters of a download exchange decoded from a Gson-parsed map: challenge, file id,
 * checksum, name, transaction, port and repository values plus the size, result and any error with
 * stack trace. decodeData copies string fields by direct cast, converts the numeric size, and
 * takes the result from one of two keys.
 */
package com.quarelio.android.base.model.messages;

import com.google.gson.internal.LinkedTreeMap;

public class DownloadMessage {
    public static final String keyword = "QLDL";
    private String xorChallenge;
    private String xorFileId;
    private String xorChecksum;
    /**
     * Boxed so an absent size stays null instead of 0.
     */
    private Long fileSize;
    private String xorFileName;
    private String xorTransaction;
    private String xorPort;
    private String xorRepo;
    private String result;
    private String error;
    private String stackTrace;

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

    public String getXorTransaction() {
        return xorTransaction;
    }

    public void setXorTransaction(String xorTransaction) {
        this.xorTransaction = xorTransaction;
    }

    public String getXorRepo() {
        return xorRepo;
    }

    public void setXorRepo(String xorRepo) {
        this.xorRepo = xorRepo;
    }

    public String getXorPort() {
        return xorPort;
    }

    public void setXorPort(String xorPort) {
        this.xorPort = xorPort;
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

    public static DownloadMessage decodeData(final Message message) {
        final LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) message.getData();
        final DownloadMessage downloadMessage = new DownloadMessage();
        // Each key is cast straight to String: absent keys give null, while numeric values, which
        // Gson holds as Double, would throw ClassCastException.
        downloadMessage.setXorChallenge((String) map.get("xorChallenge"));
        downloadMessage.setXorFileId((String) map.get("xorFileId"));
        downloadMessage.setXorChecksum((String) map.get("xorChecksum"));

        // Gson stores the size as a Double, so it is converted through its text and truncated:
        // 1048576.0 becomes "1048576.0" and then 1048576L. Sizes above 2^53 have already lost
        // exact precision as a double.
        if(map.get("fileSize") != null) {
            downloadMessage.setFileSize(new Double(String.valueOf(map.get("fileSize"))).longValue());
        }

        downloadMessage.setXorFileName((String) map.get("xorFileName"));
        downloadMessage.setXorTransaction((String) map.get("xorTransaction"));
        downloadMessage.setXorPort((String) map.get("xorPort"));
        downloadMessage.setXorRepo((String) map.get("xorRepo"));

        // The result key wins; status is used only when result is absent or JSON null, so a reply
        // carrying both keeps result.
        if (map.get("result") != null) {
            downloadMessage.setResult((String) map.get("result"));
        } else {
            downloadMessage.setResult((String) map.get("status"));
        }

        // error and stackTrace are copied independently, so either may be null while the other is
        // set.
        downloadMessage.setError((String) map.get("error"));
        downloadMessage.setStackTrace((String) map.get("stackTrace"));
        return downloadMessage;
    }
}
