package com.quarelio.android.base.xmpp.QuareLioChatProtocols;

import com.quarelio.android.base.xmpp.messages.IMessage;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.UUID;

/**
 * Structure of the protocol message
 * 
 * {"qiid":"<qiid>","action":"Register","step":3,"timestamp":"<timestamp>","uuid":"<uuid>","data":{}}
 */
public class ChatProtocolMessage implements IMessage {
    
    private String qiid;
    
    private String action;
    
    private int step;
    
    private String timestamp;
    
    /**
     * Defaults to an empty Object, which Gson writes as {} like the data in the structure above.
     */
    protected Object data;
    
    private String uuid;
    
    /**
     * Set only by the error constructors and otherwise null. Gson leaves null fields out of the
     * JSON by default.
     */
    private String error;
    
    private String stackTrace;
     
    /**
     * Create chat protocol message.
     * 
     * @param qiid
     *            Unique user ID
     * @param action
     *            Command to execute
     * @param step
     *            Step in command protocol
     * @param timestamp
     *            Current UTC time with millis
     */
    public ChatProtocolMessage(String qiid, String action, int step, String timestamp) {
        this.qiid = qiid;
        this.action = action;
        this.step = step;
        this.timestamp = timestamp;
        this.data = new Object();
        // Only this constructor generates a UUID; the others take it from the caller or leave it
        // null.
        this.generateUUID();
    }
    
    /**
     * Create a chat protocol Message with an existing UUID.
     * 
     * @param qiid
     *            Unique user ID
     * @param action
     *            Command to execute
     * @param step
     *            Step in command protocol
     * @param timestamp
     *            Current UTC time with millis
     * @param UUID
     *            Existing UUID
     */
    public ChatProtocolMessage(String qiid, String action, int step, String timestamp, String UUID) {
        this.qiid = qiid;
        this.action = action;
        this.step = step;
        this.timestamp = timestamp;
        this.data = new Object();
        // Keeps the caller's id instead of generating a new one.
        this.uuid = UUID;
    }

    /**
     * Create chat protocol message with existing UUID and data object.
     * 
     * @param qiid
     *            Unique user ID
     * @param action
     *            Command to execute
     * @param step
     *            Step in command protocol
     * @param timestamp
     *            Current UTC time with millis
     * @param UUID
     *            Existing UUID
     * @param data
     *            Data object
     */
    public ChatProtocolMessage(String qiid, String action, int step, String timestamp, String UUID, Object data) {
        this.qiid = qiid;
        this.action = action;
        this.step = step;
        this.timestamp = timestamp;
        this.uuid = UUID;
        this.data = data;
    }
    
    /**
     * Create error chat protocol Message.
     * 
     * @param qiid
     *            Unique user ID
     * @param action
     *            Command to execute
     * @param error
     *            error code
     * @param stackTrace
     *            error stack trace
     */
    public ChatProtocolMessage( String qiid, String action, String error, String stackTrace){
    	// Error messages leave step at 0 and timestamp, uuid and data null. Gson writes step as 0
    	// and omits the null fields.
    	this.qiid = qiid;
        this.action = action;
        this.error = error;
        this.stackTrace = stackTrace;
    }
    
    /**
     * Create error chat protocol Message.
     * 
     * @param error
     *            error code
     * @param stackTrace
     *            error stack trace
     */
    public ChatProtocolMessage( String error, String stackTrace){
    	this.error = error;
        this.stackTrace = stackTrace;
    }

    /**
     * Returns this object in JSON format.
     * 
     * @return Gson as a string
     */
    public String getJson() {
        // Serializing with the runtime class includes the fields of subclasses.
        return new Gson().toJson(this, this.getClass());
    }

    /**
     * Get customized data object.
     * Data is initialized as an object.
     * 
     * @return Data object
     */
    public Object getData() {
        return data;
    }

    /**
     * Set data object.
     * 
     * @param mdata
     *            Data object
     */
    public void setData(Object mdata) {
        this.data = mdata;
    }

    /**
     * Get step in protocol command flow.
     * 
     * @return Step in protocol command flow.
     */
    public int getStep() {
        return step;
    }

    /**
     * Get command that is being executed.
     * 
     * @return Command string
     */
    public String getAction() {
        return action;
    }

    /**
     * Set command to execute.
     * 
     * @param command
     *            Command string
     */
    public void setAction(String command) {
        this.action = command;
    }

    /**
     * Get UUID.
     * 
     * @return UUID in string format
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * Get qiid (user's unique quarelio ID).
     * 
     * @return User's A-Privacy ID
     */
    public String getQiid() {
        return qiid;
    }

    /**
     * Get current Timestamp for message.
     * 
     * @return Current timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }
    
    /**
     * Get error code.
     * @return String as error code
     */
    public String getError(){
    	return error;
    }
    /**
     * Get stack trace message.
     * @return String of stack trace exception.
     */
    public String getStackTrace(){
    	return stackTrace;
    }

    /**
     * Create a random UUID for the message.
     */
    public void generateUUID() {
        uuid = UUID.randomUUID().toString();
    }
    
    /**
     * Convert from json to the message object
     * 
     * @param json
     *            JSON string
     * @param type
     *            Target class
     * @return Decoded object
     */
    public static Object decodeJson(String json, @SuppressWarnings("rawtypes") Class type ) {
        Gson gson = new Gson();
        // As in Gson, null or empty input gives null. The caller casts the result to the requested
        // type.
        return gson.fromJson(json, type);
    }

    /**
     * Goes through Gson text so that Jackson sees the same field names as getJson. The cast holds
     * because a message always serializes to a JSON object.
     */
    public static ObjectNode getJsonNode(ChatProtocolMessage message) throws JsonProcessingException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        Gson gson = new Gson();
        return (ObjectNode) objectMapper.readTree(gson.toJson(message,message.getClass()));
    }

    /**
     * Same as getJsonNode, but it reads the argument, not this.
     */
    public ObjectNode getJsonNodeNS(ChatProtocolMessage message) throws JsonProcessingException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        Gson gson = new Gson();
        return (ObjectNode) objectMapper.readTree(gson.toJson(message,message.getClass()));
    }

    @Override
    public boolean equals(Object obj){
    	if (obj==null)
    		return false;
    	if (obj==this)
    		return true;
    	// Requires the exact same class, so a subclass never equals its base even with identical
    	// fields.
    	if (this.getClass()!=obj.getClass())
    		return false;
                
        if (obj instanceof ChatProtocolMessage){
        	ChatProtocolMessage msg2=(ChatProtocolMessage) obj;
        	// Compares the full serialized JSON, so every field must match, including uuid and
        	// timestamp.
        	return this.getJson().equals(msg2.getJson());
        }        	
        
        return false;
    }

	@Override
	public int hashCode() {
		// Equal messages serialize the same uuid, so hashing on uuid alone stays consistent with
		// equals.
		return this.uuid == null ? 0 : this.uuid.hashCode();
	}

}
