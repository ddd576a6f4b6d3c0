package com.quarelio.android.base.xmpp.smack.packets.qi;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * This class represents a query IQ XMPP packet in the QI protocol.
 */
public class QiIQ extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "quarelio:protocol:qi";
    private String qiid;
    private String action;
    private int step;
    private String timestamp;
    private String uuid;
    /**
     * Must stay non-null: the child element builder reads its size without a null check. It starts
     * empty so a packet with no metadata writes no meta element.
     */
    private Map<String, Object> metadata = new HashMap<>();
    private JSONObject data;
    private String error;
    private String stackTrace;


    public QiIQ(String childElementName) {
        super(childElementName);
    }

    public QiIQ(String childElementName, String childElementNamespace) {
        super(childElementName, childElementNamespace);
    }

    public QiIQ(IQ iq) {
        super(iq);
    }

    /**
     * Builds the child element of the IQ packet: either the error fields, or the protocol
     * fields followed by the metadata and data elements.
     *
     * @param xml an IQChildElementXmlStringBuilder with additional xml inserted inside
     * @return an Information Query (IQ) XML packet.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        try {
            // Closes the opening query tag so everything below is written as its content.
            xml.rightAngleBracket();

            // A set error takes precedence: only error and stackTrace are written, and the
            // protocol fields, meta and data are left out entirely.
            if (error != null) {
                xml.element("error", error);
                xml.optElement("stackTrace", stackTrace);
            } else {
                xml.element("qiid", qiid);
                xml.element("action", action);
                // Written as decimal text; QiIQProvider reads it back with Integer.parseInt.
                xml.element("step", String.valueOf(step));
                xml.element("timestamp", timestamp);
                xml.element("uuid", uuid);

                // Meta is written only when there is at least one entry. Each entry becomes an
                // attribute through String.valueOf, so a null value is written as the text "null".
                if (metadata.size() > 0) {
                    xml.halfOpenElement("meta");
                    for (String key : metadata.keySet()) {
                        xml.attribute(key, String.valueOf(metadata.get(key)));
                    }
                    xml.closeEmptyElement();
                }

                // Include the data object in the element
                buildQiIQDataElement(xml);
            }

            return xml;
        } catch (Exception ex) {
            // On any failure the exception is rethrown so a partially written builder is not used.
            System.out.println("An error has occurred getting the XML child element of QIIQ: " + ex.toString());
            throw new IllegalStateException("An error has occurred getting the XML child element of QIIQ", ex);
        }
    }

    /**
     * Private helper method for building the data element of the XML
     *
     * @param xml Smack's IQChildElementXmlStringBuilder
     */
    private void buildQiIQDataElement(IQChildElementXmlStringBuilder xml) {
        // Convert the JSON data to an XML string
        String dataXmlString = null;
        try {
            // XML.toString writes one element per key with no enclosing tag. The fixed data
            // wrapper appended below supplies the root that QiIQProvider.parseData stops at.
            dataXmlString = data == null ? "" : XML.toString(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Append the data XML string to the main XML
        xml.append(String.format("<%s>", "data"));
        xml.append(dataXmlString);
        xml.append(String.format("</%s>", "data"));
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

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getErr() {
        return error;
    }

    public void setErr(String error) {
        this.error = error;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
