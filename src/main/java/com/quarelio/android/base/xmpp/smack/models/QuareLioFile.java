/*
 * Holds a file's encrypted copy along with a directory id and a key uid, and adds helpers that
 * read the encrypted file's size and name.
 */
package com.quarelio.android.base.xmpp.smack.models;

import java.io.File;

public class QuareLioFile {
    private File file;
    private File encryptedFile;
    private String dirId;
    private String keyuid;


    public String getDirId() {
        return dirId;
    }

    public void setDirId(String dirId) {
        this.dirId = dirId;
    }

    public File getEncryptedFile() {
        return encryptedFile;
    }

    public void setEncryptedFile(File encryptedFile) {
        this.encryptedFile = encryptedFile;
    }

    public String getKeyUid() {
        return keyuid;
    }

    public void setKeyUid(String kuid) {
        this.keyuid = kuid;
    }

    /**
     * Returns 0 when no encrypted file is set; the int 0 is widened to long and boxed to Long.
     */
    public Long getEncryptedFileSize(){
        return encryptedFile == null ? 0 : encryptedFile.length();
    }

    public String getEncryptedFileName(){
        // Returns null, not an empty string, when no encrypted file is set.
        return encryptedFile == null ? null : encryptedFile.getName();
    }
}
