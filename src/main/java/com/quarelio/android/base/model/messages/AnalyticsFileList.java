/*
 * Per-file entry of an analytics reply: file identity, position, a list of log events and an
 * optional error with stack trace. AnalyticsMessage.decodeData fills it through the setters and
 * addLog, then appends it to its own file list.
 */
package com.quarelio.android.base.model.messages;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsFileList {
    private String xorFileHash;
    private Integer pos;
    private Integer fileId;
    private String fileName;
    private List<AnalyticsFileLog> log;
    private String error;
    private String stackTrace;

    public AnalyticsFileList() {

    }

    public AnalyticsFileList(String xorFileHash, Integer pos) {
        this.xorFileHash = xorFileHash;
        this.pos = pos;
    }

    public String getXorFileHash() {
        return xorFileHash;
    }

    public void setXorFileHash(String xorFileHash) {
        this.xorFileHash = xorFileHash;
    }

    public Integer getPos() {
        return pos;
    }

    public void setPos(Integer pos) {
        this.pos = pos;
    }

    public Integer getFileId() {
        return fileId;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<AnalyticsFileLog> getLog() {
        return log;
    }

    public void setLog(List<AnalyticsFileLog> log) {
        this.log = log;
    }

    /**
     * Creates the list on first use, so after the no-argument constructor getLog returns null
     * rather than an empty list until addLog or setLog runs.
     */
    public void addLog(AnalyticsFileLog log) {
        if (this.log == null) {
            this.log = new ArrayList<AnalyticsFileLog>();
        }

        this.log.add(log);
    }

    public String getError() {
        return error;
    }

    /**
     * Sets error and stack trace together; passing a null stackTrace clears any earlier one.
     */
    public void setError(String error, String stackTrace) {
        this.error = error;
        this.stackTrace = stackTrace;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
