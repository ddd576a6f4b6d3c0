/*
 * Holds a server version and a test input string, serializes itself to JSON with Gson, and
 * rebuilds itself from a received message whose data is a Gson string map.
 */
package com.quarelio.android.base.xmpp.protocolmessages.test;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

/**
 * 
 * Carries the server version and the test input of a simple test request.
 *
 */
public class QiServerInfoMessage {
	
	public static final String keyword = "QIIF";
	
	private String version;
	private String testInput;
	
	public QiServerInfoMessage() {	
	}

	public void setTestInput(String testInput) {
		this.testInput = testInput;
	}

	public String getTestInput() {
		return testInput;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
	
	public String getJson() {
		Gson gson = new Gson();
		// Passing getClass() makes Gson serialize the fields of the runtime class, here version
		// and testInput.
		return gson.toJson(this, getClass());
	}

	public static QiServerInfoMessage decodeData(final Message message) {
		@SuppressWarnings("unchecked")
		
		
		
		LinkedTreeMap<String, String> ltm = (LinkedTreeMap<String, String>) message.getData();
		QiServerInfoMessage li = new QiServerInfoMessage();
		// No presence checks are made here, so a key missing from the map sets the matching field
		// to null.
		li.setTestInput( ltm.get("testInput") );
		li.setVersion( ltm.get("version") );

		return li;
	}





}
