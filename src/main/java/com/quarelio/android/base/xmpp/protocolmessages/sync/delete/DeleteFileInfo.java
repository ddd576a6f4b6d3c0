/*
 * Mutable holder for an id string and an isDir string, which the constructor sets together and the
 * setters can change separately.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.delete;

public class DeleteFileInfo {
    private String id;
    /**
     * Kept as a String rather than a boolean, so any text is stored unchanged.
     */
    private String isDir;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsDir() {
        return isDir;
    }

    public void setIsDir(String isDir) {
        this.isDir = isDir;
    }

    public DeleteFileInfo(String id, String isDir){
        this.id=id;
        this.isDir=isDir;
    }
}
