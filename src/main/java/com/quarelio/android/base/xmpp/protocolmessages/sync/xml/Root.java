/*
 * Read-only adapter over a DirectoriesOrFiles entry that forwards id, name, parent id, type and
 * status to it. Each getter reads the wrapped object when called.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.xml;

import com.quarelio.android.base.model.file.DirectoriesOrFiles;

public class Root {
	
	DirectoriesOrFiles dirOrFiles;
	
	/**
	 * A null entry makes every getter throw NullPointerException.
	 */
	public Root(DirectoriesOrFiles dirOrFiles) {
		this.dirOrFiles = dirOrFiles;
	} 
	
	public int getDirId() {
		return this.dirOrFiles.getId();
	}
	
	public String getDirName() {
		return this.dirOrFiles.getName();
	}
	
	public int getParentId() {
		return this.dirOrFiles.getParentId();
	}
	
	public String getType() {
		return this.dirOrFiles.getType();
	}
	
	public String getStatus() {
		return this.dirOrFiles.getStatus();
	}
}
