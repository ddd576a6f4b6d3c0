/*
 * Holds the parameters and results of the trash list command: a list of Root entries, a single
 * directory-or-file entry, and challenge strings. decodeData copies only cXORv from the received
 * message's Gson string map. The root list and the entry stay null until their setters are called.
 */
package com.quarelio.android.base.xmpp.protocolmessages.trash;

import com.quarelio.android.base.model.file.DirectoriesOrFiles;
import com.quarelio.android.base.model.file.Root;
import com.quarelio.android.base.model.messages.Message;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * 
 * TrashListMessage states the parameters for the trash list command.
 *
 */
public class TrashListMessage {
	
	public static final String keyword = "TRSH";
	
	/**
	 * Typed with the model.file classes imported above, not with the same-named DirectoriesOrFiles
	 * and Root classes of this trash package.
	 */
	private DirectoriesOrFiles DirOrFiles;
	
	private ArrayList<Root> root;
	
	private String hashChallenge;
	
	private String cXORv;
	
	public TrashListMessage() {	
	}
	
	public ArrayList<Root> getRoot() {
		return root;
	}

	public void setRoot(ArrayList<Root> root) {
		this.root = root;
	}

	public DirectoriesOrFiles getDirectories() {
		return DirOrFiles;
	}

	public void setDirectories(DirectoriesOrFiles dirOrFiles) {
		this.DirOrFiles = dirOrFiles;
	}

	public String getHashChallenge() {
		return hashChallenge;
	}

	public void setHashChallenge(String hashChallenge) {
		this.hashChallenge = hashChallenge;
	}

	public String getXorChallenge() {
		return cXORv;
	}

	public void setXorChallenge(String cXORv) {
		this.cXORv = cXORv;
	}


	public static TrashListMessage decodeData(final Message message) {
		@SuppressWarnings("unchecked")
		LinkedTreeMap<String, String> ltm = (LinkedTreeMap<String, String>) message.getData();
		TrashListMessage li = new TrashListMessage();
		// An absent cXORv key leaves the challenge null.
		li.setXorChallenge( ltm.get("cXORv") );

		return li;
	}
	

	

}
