/*
 * Holds the key parts and exponent of a crypto update: the current values (kpart1, kpart3, expo),
 * the new values, and a result string. It serializes itself to JSON with Gson. One decoder reads
 * the new values and the result from a NewMessage whose data is a Gson string map. The other reads
 * the current values from a Jackson JsonNode. The two fill disjoint fields, so an object returned
 * by either decoder has only that decoder's group set.
 */
package com.quarelio.android.base.xmpp.protocolmessages.user;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

/**
 * 
 * Carries the current and the new key parts and exponent of a crypto update.
 *
 */
public class CryptoUpdateMessage {

	public static final String keyword = "CRUP";

	private String result;
	private String kpart1;
	private String kpart3;

	private String kpart1_new;
	private String kpart3_new;
	private String expo;
	private String expo_new;


	public CryptoUpdateMessage() {
	}


	public String getKpart1_new() {
		return kpart1_new;
	}


	public void setKpart1_new(String kpart1_new) {
		this.kpart1_new = kpart1_new;
	}


	public String getKpart3_new() {
		return kpart3_new;
	}


	public void setKpart3_new(String kpart3_new) {
		this.kpart3_new = kpart3_new;
	}


	public String getExpo_new() {
		return expo_new;
	}


	public void setExpo_new(String expo_new) {
		this.expo_new = expo_new;
	}


	public String getresult() {
		return result;
	}

	public void setresult(String result) {
		this.result = result;
	}

	public String getkpart1() {
		return kpart1;
	}

	public void setkpart1(String kpart1) {
		this.kpart1 = kpart1;
	}

	public String getkpart3() {
		return kpart3;
	}

	public void setkpart3(String kpart3) {
		this.kpart3 = kpart3;
	}

	public String getexpo() {
		return expo;
	}

	public void setexpo(String expo) {
		this.expo = expo;
	}

	public String getJson() {
		Gson gson = new Gson();
		// Gson leaves out null fields by default, so the JSON holds only the values set by a
		// decoder or a setter.
		return gson.toJson(this, getClass());
	}


	/**
	 * No presence checks are made, so a missing key sets its field to null, and a missing result
	 * gives a null result.
	 */
	public static CryptoUpdateMessage decodeData(final NewMessage message) {
		@SuppressWarnings("unchecked")
		LinkedTreeMap<String, String> ltm = (LinkedTreeMap<String, String>) message.getData();
		CryptoUpdateMessage cm= new CryptoUpdateMessage();
		cm.setKpart1_new( ltm.get("kpart1_new") );
		cm.setKpart3_new( ltm.get("kpart3_new") );
		cm.setExpo_new( ltm.get("expo_new") );
		cm.setresult( ltm.get("result") );
		return cm;
	}

	public static CryptoUpdateMessage decodeData(final JsonNode message) {
		CryptoUpdateMessage cm = new CryptoUpdateMessage();
		// JsonNode.get returns null for an absent field, hence the checks. asText yields the
		// node's text form, so a numeric node becomes its decimal string.
		if (message.get("kpart1")!=null) cm.setkpart1( message.get("kpart1").asText() );
		if (message.get("kpart3")!=null) cm.setkpart3( message.get("kpart3").asText() );
		if (message.get("expo")!=null)   cm.setexpo( message.get("expo").asText() );

		return cm;
	}



}
