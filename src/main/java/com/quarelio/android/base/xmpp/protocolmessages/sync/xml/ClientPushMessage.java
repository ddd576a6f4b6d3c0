/*
 * Holds the result of a change pushed to the client and rebuilds it from a received message whose
 * data is a Gson string map. decodeData copies the cXORv, result and action entries into a new
 * instance. Any key the message lacks leaves its field null, and hashChallenge is written only
 * through its setter, never by decoding.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync.xml;

import com.quarelio.android.base.model.messages.Message;
import com.google.gson.internal.LinkedTreeMap;

/**
 * 
 * This message is pushed to the client with the result of a change.
 *
 */
public class ClientPushMessage {
	
	public static final String keyword = "SNCP";
	
	private String result;
	
	private String hashChallenge;
	
	private String action;

	private String cXORv;

	
	public String getAction() {
		return action;
	}

	public void setAction( String action ) {
		this.action=action;
	}

	public String getResult() {
		return result;
	}
	
	

	public void setResult( String result ) {
		this.result=result;
	}

	public String getHashChallenge() {
		return hashChallenge;
	}
	
	public void setHashChallenge( String hashChallenge ) {
		this.hashChallenge=hashChallenge;
	}
	
	public String getXorChallenge() {
		return cXORv;
	}
	
	public void setXorChallenge( String cXORv ) {
		this.cXORv=cXORv;
	}
	
	
	
	public static ClientPushMessage decodeData(final Message message) {
		@SuppressWarnings("unchecked")
		
		LinkedTreeMap<String, String> ltm = (LinkedTreeMap<String, String>) message.getData();
		ClientPushMessage cpm= new ClientPushMessage();
		// Each setter runs only when its key is present. A missing entry therefore keeps the field
		// at its default null instead of overwriting it.
		if ( ltm.get("cXORv")!=null ) cpm.setXorChallenge( ltm.get("cXORv") );
		if ( ltm.get("result")!=null ) cpm.setResult( ltm.get("result") );
		if ( ltm.get("action")!=null ) cpm.setAction( ltm.get("action") );
		return cpm;
		
	}

}
