/*
 * Defines an empty XMPP extension element, fileshare in namespace data:fileshare, carrying two
 * string attributes, url and keyuid. toXML writes them onto a self-closing element, and the nested
 * Provider reads the same attribute names back into a new instance when Smack parses an incoming
 * element.
 */
package com.quarelio.android.base.xmpp.smack.model;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * File sharing extension implementation for XMPP
 */
public class FileExtension implements ExtensionElement {
    public static final String NAMESPACE = "data:fileshare";
    public static final String ELEMENT = "fileshare";
    static final String ATTRIBUTE_URL = "url";
    static final String ATTRIBUTE_KEYUID = "keyuid";
    String url = null;
    String keyuid = null;

    @Override
    public XmlStringBuilder toXML() {
        // Attributes go out in the order url then keyuid. closeEmptyElement makes the element
        // self-closing, so no child content is ever written.
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.attribute(ATTRIBUTE_URL, getUrl());
        buf.attribute(ATTRIBUTE_KEYUID, getKeyuid());
        buf.closeEmptyElement();
        return buf;
    }

    public String getUrl() {
        return url;
    }

    public String getKeyuid() {
        return keyuid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setKeyuid(String keyuid) {
        this.keyuid = keyuid;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Builds the extension only from the attribute map and ignores any nested content. An
     * attribute absent from the element leaves the matching field null.
     */
    public static class Provider extends EmbeddedExtensionProvider<FileExtension> {
        @Override
        protected FileExtension createReturnExtension(String currentElement, String currentNamespace,
                                                      Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            FileExtension url = new FileExtension();
            url.setUrl(attributeMap.get(ATTRIBUTE_URL));
            url.setKeyuid(attributeMap.get(ATTRIBUTE_KEYUID));
            return url;
        }
    }
}
