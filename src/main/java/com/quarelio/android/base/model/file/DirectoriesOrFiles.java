/*
 * Plain record for one directory or file entry: id, name, parent id, type, status and file hash.
 * Root wraps an instance and FileType copies its values once at construction, so later setter
 * calls here do not reach an already built File or Folder.
 */
package com.quarelio.android.base.model.file;

public class DirectoriesOrFiles {

    private int Id;
    private String Name;
    private int parentId;
    private String type;
    private String status;
    private String fileHash;


    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public int getId() {
        return Id;
    }

    public void setDirId(int dirId) {
        this.Id = dirId;
    }

    public String getName() {
        return Name;
    }

    public void setDirName(String dirName) {
        this.Name = dirName;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getType() {
        return type;
    }

    /**
     * Writes the type field that getType returns, despite the parameter name.
     */
    public void setDirectories(String directories) {
        this.type = directories;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Writes the status field read by getStatus.
     */
    public void setFiles(String files) {
        this.status = files;
    }

    public DirectoriesOrFiles(int dirId, String dirName, int parentId, String directories, String files, String fileHash) {
        this.Id = dirId;
        this.Name = dirName;
        this.parentId = parentId;
        this.type = directories;
        this.status = files;
        this.fileHash = fileHash;
    }

}
