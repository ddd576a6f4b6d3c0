/*
 * Smack IQ for chat invites whose child element holds either an error report or a payload of qiid,
 * action, step, timestamp, uuid and a string map of data. Setters fill the fields and
 * getIQChildElementBuilder serializes them. The validators read them back through the same
 * getters.
 */
package com.quarelio.android.base.xmpp.smack.packets.chat;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class ChatIQ extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "quarelio:chatinvite";

    private String qiid;
    private String action;
    private int step;
    private String timestamp;
    private String uuid;
    private String error;
    private String stackTrace;
    private String inviterJid;
    private Map<String, String> data = new HashMap<>();

    public ChatIQ(String childElementName) {
        super(childElementName);
    }

    public ChatIQ(String childElementName, String childElementNamespace) {
        super(childElementName, childElementNamespace);
    }

    public ChatIQ(IQ iq) {
        super(iq);
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        try {
            xml.rightAngleBracket();
            // A non-null error switches to error form: only error and an optional stackTrace are
            // written, and all payload fields are left out.
            if (this.error != null) {
                xml.element("error", this.error);
                xml.optElement("stackTrace", this.stackTrace);
            } else {
                xml.optElement("qiid", this.qiid);
                xml.optElement("action", this.action);
                // Step is always written, as 0 when never set, unlike the optional string fields,
                // which are omitted when null.
                xml.element("step", String.valueOf(this.step));
                xml.optElement("timestamp", this.timestamp);
                xml.optElement("uuid", this.uuid);
                // Each map entry becomes a child element named by its key, with the value escaped,
                // in HashMap iteration order. For example, {inviterJid=a@b} gives
                // <data><inviterJid>a@b</inviterJid></data>, and an empty map gives <data/>.
                if (data.size() > 0) {
                    xml.append(String.format("<%s>", "data"));
                    for (String key : this.data.keySet()) {
                        xml.append(String.format("<%s>", key));
                        xml.escape(String.valueOf(this.data.get(key)));
                        xml.append(String.format("</%s>", key));
                    }
                    xml.append(String.format("</%s>", "data"));
                } else {
                    xml.append(String.format("<%s/>", "data"));
                }
            }
        } catch(Exception ex) {
            System.out.println("An error has occurred getting the XML child element of ChatIQ: " + ex.toString());
            throw new IllegalStateException("An error has occurred getting the XML child element of ChatIQ", ex);
        }
        return xml;
    }

    public String getQiid() {
        return qiid;
    }

    public void setQiid(String qiid) {
        this.qiid = qiid;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getErr() {
        return error;
    }

    public void setErr(String err) {
        this.error = err;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public void setInviterJid(String inviterJid) {
        this.inviterJid = inviterJid;
        // The value is also stored in whichever map data holds at the time, so it is serialized
        // inside the data element; a later setData call replaces that map and drops the entry.
        this.data.put("inviterJid", inviterJid);
    }
}
