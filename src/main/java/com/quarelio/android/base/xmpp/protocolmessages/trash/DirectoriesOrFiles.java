/*
 * Plain holder for one directory or file entry: id, name, parent id, type, status and a file hash.
 * The constructor fills all six fields, and the setters can change them afterwards.
 */
package com.quarelio.android.base.xmpp.protocolmessages.trash;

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

	/**
	 * Writes the Id field that getId returns.
	 */
	public void setDirId(int dirId) {
		Id = dirId;
	}

	public String getName() {
		return Name;
	}

	/**
	 * Writes the Name field that getName returns.
	 */
	public void setDirName(String dirName) {
		Name = dirName;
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
	 * Despite its name, this setter writes the type field read by getType.
	 */
	public void setDirectories(String type) {
		this.type = type;
	}
	
	public String getStatus() {
		return status;
	}

	/**
	 * Despite its name, this setter writes the status field read by getStatus.
	 */
	public void setFiles(String status) {
		this.status = status;
	}
	
	public DirectoriesOrFiles(int Id, String Name,int parentId, String type, String status, String fileHash) {
		super();
		this.Id = Id;
		this.Name = Name;
		this.parentId = parentId;
		this.type = type;
		this.status = status;
		this.fileHash = fileHash;
	}
	
}
