package com.quarelio.android.base.xmpp.smack.model;

/**
 * The name and download link of a file shared as an attachment (KSV2 M4).
 */
public class FileInfo {
    private String filename;
    private String link;

    public FileInfo(String filename, String link) {
        this.filename = filename;
        this.link = link;
    }

    public String getFilename() { return filename; }
    public String getLink() { return link; }
}
