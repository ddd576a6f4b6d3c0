/*
 * Common base for File and Folder: the constructor copies id, name, parent id, type, status and
 * hash out of a Root once, and both time fields stay 0 until their setters run. Equality and
 * hashing use only name and creationTime, so they agree with each other.
 */
package com.quarelio.android.base.model.file;

public class FileType {
    protected int id;
    protected int parentId;
    protected String name;
    protected long creationTime;
    protected long modificationTime;
    protected String type;
    protected String status;
    protected String fileHash;

    public String getName() {
        return this.name;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public long getModificationTime() {
        return this.modificationTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    /**
     * Matches only File or Folder arguments, so a File and a Folder with the same name and
     * creationTime compare equal; this.name must be non-null or the call throws.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof File) {
            File file = (File) object;
            return this.name.equals(file.getName()) && this.creationTime == file.getCreationTime();
        } else if (object instanceof Folder) {
            Folder folder = (Folder) object;
            return this.name.equals(folder.getName()) && this.creationTime == folder.getCreationTime();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XORs the high and low 32 bits of creationTime, multiplies by 89 and adds the name hash
        // or a fixed constant for a null name; creationTime 1 gives 89 plus the name hash.
        return 89 * (int) (this.creationTime ^ (this.creationTime >>> 32)) + (this.name != null ? this.name.hashCode() : 341321346);
    }

    public FileType(Root root) {
        this.id = root.getDirId();
        this.name = root.getDirName();
        this.parentId = root.getParentId();
        this.type = root.getType();
        this.status = root.getStatus();
        this.fileHash = root.getFileHash();

    }

    public int getId() {
        return this.id;
    }

    public int getParentId() {
        return this.parentId;
    }

    public String getType() {
        return this.type;
    }

    public String getStatus() {
        return this.status;
    }

    public String getFileHash() {
        return this.fileHash;
    }

}
