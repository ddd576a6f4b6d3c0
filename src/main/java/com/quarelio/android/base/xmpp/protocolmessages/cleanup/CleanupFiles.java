/*
 * Describes one file in a cleanup exchange in one of two shapes: a request built with id, location
 * and part names, or a reply built with id and result. Fields the chosen constructor skips stay
 * null.
 */
package com.quarelio.android.base.xmpp.protocolmessages.cleanup;

import java.util.List;

public class CleanupFiles {
    private String result;
    private Integer fileId;
    private String fileLocation;
    private List<String> fileParts;

    public CleanupFiles(Integer fileId, String fileLocation, List<String> fileParts)
    {
        this.fileId = fileId;
        this.fileLocation = fileLocation;
        this.fileParts = fileParts;
    }

    public CleanupFiles(Integer fileId, String result)
    {
        this.fileId = fileId;
        this.result = result;
    }

    public Integer getFileId() {
        return fileId;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public List<String> getFileParts() {
        return fileParts;
    }

    public String getResult()
    {
        return result;
    }
}
