/*
 * Models the chat-marker displayed element, which carries the id of a message that was shown. For
 * example, id 'abc' serializes as <displayed xmlns='urn:xmpp:chat-markers:0' id='abc'/>. The
 * nested Provider builds instances from parsed attributes, and from looks one up on a received
 * message.
 */
package com.dorrotro.quarelio.read;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ReadReceipt implements ExtensionElement {
    public static final String NAMESPACE = "urn:xmpp:chat-markers:0";
    public static final String ELEMENT = "displayed";

    private final String id;

    public static class Provider extends EmbeddedExtensionProvider<ReadReceipt> {

        @Override
        protected ReadReceipt createReturnExtension(String currentElement, String currentNamespace,
                Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // A missing id attribute gives null, which the constructor rejects by throwing.
            String id = attributeMap.get("id");
            return new ReadReceipt(id);
        }

    }

    public ReadReceipt(String id) {
        this.id = StringUtils.requireNotNullOrEmpty(id, "id must not be null");
    }

    public String getId() {
        return id;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("id", id);
        // Writes a self-closing element, since the marker has no child content.
        xml.closeEmptyElement();
        return xml;
    }

    @Deprecated
    public static ReadReceipt getFrom(Message message) {
        // Kept only as an alias for from.
        return from(message);
    }

    /**
     * Get the read receipt extension from the given message. May return null.
     *
     * @param packet the message to get the read receipt extension from.
     * @return a <code>ReadReceipt</code>, or null.
     */
    public static ReadReceipt from(Message packet) {
        // The cast holds when Provider is registered for this element and namespace, as
        // ReadReceiptManager does.
        return (ReadReceipt) packet.getExtension(ELEMENT, NAMESPACE);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
