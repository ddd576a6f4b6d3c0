/*
 * Wraps one DeleteFileInfo and exposes its id and isDir values read-only by forwarding each call
 * to it.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.delete;

public class DeleteFileSystem {
    DeleteFileInfo fileInfo;

    /**
     * A null argument is accepted here, but then both getters throw NullPointerException.
     */
    public DeleteFileSystem(DeleteFileInfo fileInfo){
        this.fileInfo=fileInfo;
    }
    public String getId(){
        return this.fileInfo.getId();
    }
    public String getIsDir(){
        return this.fileInfo.getIsDir();
    }
}
