/*
 * Holds one file's entry in an analytics message: an id and name, a hash and position pair set
 * through the two-argument constructor, an optional error with its stack trace, and a list of
 * AnalyticsFileLog events. AnalyticsMessage.decodeData builds each entry with the no-argument
 * constructor and fills name, id, error and log.
 */
package com.quarelio.android.base.xmpp.protocolmessages.analytics;

import com.quarelio.android.base.model.messages.AnalyticsFileLog;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsFileList {
    private String xorFileHash;
    private Integer pos;
    private Integer fileId;
    private String fileName;
    private String error;
    private String stackTrace;
    private List<AnalyticsFileLog> log;

    public AnalyticsFileList()
    {

    }

    public AnalyticsFileList(String xorFileHash, Integer pos)
    {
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
     * The list is created on the first add, so getLog returns null until addLog or setLog has run.
     */
    public void addLog(AnalyticsFileLog l)
    {
        if (log == null)
        {
            log = new ArrayList<>();
        }
        log.add(l);
    }

    public String getError() {
        return error;
    }

    /**
     * Error and trace are set together, so a call with a null trace also clears any earlier trace.
     */
    public void setError(String error, String stackTrace) {
        this.error = error;
        this.stackTrace = stackTrace;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
