/*
 * Holds a directory tree as a JSON string, plus challenge strings, and rebuilds it from a received
 * message whose data is a Gson-parsed map of objects. decodeData reads cXORv directly and
 * re-encodes the nested root value with Gson. The tree is therefore kept as text for a later parse
 * rather than as objects. hashChallenge is only filled through its setter.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.xml;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

/**
 * 
 * Carries the directory structure, kept as a JSON string.
 *
 */
public class DirectoryStructureMessage {
	
	public static final String keyword = "DSTR";
	
	private String directories;
	
	
	private String hashChallenge;

	private String cXORv;
	
	
	public DirectoryStructureMessage() {	
	}

	
	
	public void setDirectories(String directories) {
		this.directories = directories;
	}

	public String getDirectories() {
		return directories;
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




	public static DirectoryStructureMessage decodeData(final Message message) {
		@SuppressWarnings("unchecked")
		LinkedTreeMap<String, Object> ltm = (LinkedTreeMap<String, Object>) message.getData();
		DirectoryStructureMessage li = new DirectoryStructureMessage();
		// This cast throws ClassCastException if cXORv arrives as something other than a string.
		// An absent key simply sets null.
		li.setXorChallenge( (String) ltm.get("cXORv") );
		
		// Root is serialized back to a JSON string
		if ( ltm.get("root")!=null ) li.setDirectories( new Gson().toJson( ltm.get("root") ) );
		
		return li;
	}




}
