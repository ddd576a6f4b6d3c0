/*
 * Carries one protocol message and serializes the whole object to JSON with Gson. It holds the
 * sender's qiid, the action and step, a timestamp, an id, an arbitrary data payload and a meta map
 * of device details. The typed message classes read their fields back out of data, which after
 * Gson decoding is a generic map. The regular constructors fill meta from shared preferences,
 * while the two error constructors leave meta, uuid and data unset so Gson omits them. getJsonNode
 * turns the Gson output into a Jackson ObjectNode.
 */
package com.quarelio.android.base.model.messages;

import android.content.Context;

import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Message 
{
	/**
	 * These constants are the keys written into the meta map, and so into the JSON; they are not
	 * the preference keys read in setupMeta.
	 */
	private static final String deviceName = "deviceName";
	private static final String coreVer = "coreVer";
	private static final String deviceUID = "deviceUID";
	private static final String deviceOS = "deviceOS";
	private static final String info = "info";
	
	private String qiid;
	private String action;
	private int step;
	private String timestamp;
	private String uuid;
	protected Object data;
	private String dataHash;
	private Map<String, String> meta;
	private String error;
	private String stackTrace;
	
	// Initialise message object without data.
	public Message(String qiid, String action, int step, String timestamp, String msg, Context context, boolean addDeviceInfo)
	{
		this.qiid = qiid;
		this.action  = action;
		this.step = step;
		this.timestamp = timestamp;
		// An empty id rather than null, so "uuid" still appears in the JSON; callers can replace
		// it with generateUUID.
		this.uuid = "";
		setupMeta(context, addDeviceInfo, msg);
	}
	
	public Message(String qiid, String action, int step, String timestamp, String msg, Context context) {
		this.qiid = qiid;
		this.action  = action;
		this.step = step;
		this.timestamp = timestamp;
		this.uuid = "";		
		// Same as the first constructor with addDeviceInfo false, so meta holds only coreVer and
		// deviceUID.
		setupMeta(context, false, msg);
	}
	
	public Message(String qiid, String action, int step, String timestamp, String msg, Context context, String uuid) {
		this.qiid = qiid;
		this.action = action;
		this.step = step;
		this.timestamp = timestamp;
		// An empty Object serializes as {} in the JSON. The first two constructors leave data
		// null, and Gson drops the field.
		this.data = new Object();
		this.uuid = uuid;
		setupMeta(context, false, msg);
	}
	
	// Initialise message object with data.
	public Message(String qiid, String action, int step, String timestamp, String uuid, Object data, String msg, Context context)
	{
		this.qiid = qiid;
		this.action = action;
		this.step = step;
		this.timestamp = timestamp;
		this.uuid = uuid;
		this.data = data;
		setupMeta(context, false, msg);
	}
	
	/**
	 * Preference keys are msg followed by a fixed suffix: with msg "A", the core version is read
	 * from "AcoreVersion" and stored under "coreVer". Whatever restoreStringValue returns goes
	 * into meta unchanged. deviceName and deviceOS are always read but only stored, with an empty
	 * info entry, when addDeviceInfo is true.
	 */
	private void setupMeta(Context context, boolean addDeviceInfo, String msg) {
		
		String coreVer = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(msg + "coreVersion");
		String deviceName = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(msg + "deviceName");
		String deviceUID = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(msg + "deviceUID");
		String deviceOS = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(msg + "deviceOS");
		
		meta = new HashMap<String, String>();
		meta.put(Message.coreVer, coreVer);
		meta.put(Message.deviceUID, deviceUID);
		if(addDeviceInfo) {
			meta.put(Message.deviceName, deviceName);
			meta.put(Message.deviceOS, deviceOS);
			meta.put(Message.info, "");
		}
	}

	public Message(String qiid, String action, String error, String stackTrace) {
		this.qiid = qiid;
		this.action = action;
		this.error = error;
		this.stackTrace = stackTrace;
	}
	
	public Message(String error, String stackTrace) {
		this.error = error;
		this.stackTrace = stackTrace;
	}
	
	public String getJson()
	{
		// Passing getClass() makes Gson serialize the runtime type, so fields of any subclass are
		// included along with the ones declared here.
		return new Gson().toJson(this, getClass());
		
	}

	public Object getData() {
		return data;
	}

	// Initialise data field
	public void setData(Object data) 
	{
		this.data = data;
	}

	public int getStep() {
		return step;
	}

	public String getAction() {
		// Lower-cased on every read; on a message built by the two-argument error constructor,
		// action is null and this throws NullPointerException.
		return action.toLowerCase();
	}

	/**
	 * Get UUID - a unique id to identify the message for replies and errors.
	 *
	 * @return UUID.
	 */
	public String getUUID() {
		return uuid;
	}

	public String getQiid() {
		return qiid;
	}
	
	public String getTimestamp() {
		return timestamp;
	}

	public String getError() {
		return error;
	}

	public String getStackTrace() {
		return stackTrace;
	}
	
	/**
	 * Overwrites any id given to a constructor with a random version 4 UUID in its 36-character
	 * text form.
	 */
	public void generateUUID() {
		this.uuid = UUID.randomUUID().toString();
	}
	
	public static Object decodeJson(String json, Class clazz)
	{
		// Returns Object, so callers cast the result to the class they passed in.
		return new Gson().fromJson(json, clazz);
	}
	
	public static ObjectNode getJsonNode(Message sm) throws JsonProcessingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		// Gson writes a Message as a JSON object, so Jackson's tree root is an object node and the
		// cast holds.
		final JsonNode jsonNode = mapper.readTree(new Gson().toJson(sm, sm.getClass()));
		return (ObjectNode) jsonNode;
	}
	
	/**
	 * Works on the argument sm, not on the instance it is called on, and produces the same tree as
	 * getJsonNode.
	 */
	public ObjectNode getJsonNodeNS(Message sm) throws JsonProcessingException, IOException {
		
		ObjectMapper mapper = new ObjectMapper();		
		
		final JsonNode jsonNode = mapper.readTree(new Gson().toJson(sm, sm.getClass()));
		
		return (ObjectNode) jsonNode;
	}
	
	/**
	 * Equality compares the full Gson JSON, so meta and data must match too. Equal messages share
	 * a uuid, which keeps hashCode consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Requires an exact class match, so a subclass instance never equals a plain Message even
		// when the JSON is identical.
		if (getClass() != obj.getClass()) {
			return false;
		}

		if (obj instanceof Message) {
			Message msg = (Message) obj;

			return this.getJson().equals(msg.getJson());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Messages from the error constructors have a null uuid, so they all hash to 0.
		return this.uuid == null ? 0 : this.uuid.hashCode();
	}
}
