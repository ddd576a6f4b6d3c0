package com.quarelio.android.base.xmpp.smack.packets.qi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.json.XML;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents an IQ provider for parsing QI protocol IQ XML into a QiIQ object.
 */
public class QiIQProvider extends IQProvider<QiIQ> {

    @Override
    public QiIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        // We start out with an empty QiIQ object and examine the IQ stanza sub-elements to populate it.
        QiIQ query = new QiIQ(QiIQ.ELEMENT, QiIQ.NAMESPACE);
        outerloop:
        while (true) {
            try {
                int eventType = parser.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        switch (name) {
                            case QiIQ.ELEMENT:
                                String namespace = parser.getNamespace();
                                // A query element must carry the QI namespace; a mismatch aborts
                                // the whole parse.
                                if (!namespace.equals(QiIQ.NAMESPACE)) {
                                    throw new SmackException(String.format("Namespace mismatch.  %s is expected but %s is found.", QiIQ.NAMESPACE, namespace));
                                }
                                break;
                            case "error":
                                query.setErr(parser.nextText());
                                break;
                            case "stackTrace":
                                query.setStackTrace(parser.nextText());
                                break;
                            case "qiid":
                                query.setQiid(parser.nextText());
                                break;
                            case "action":
                                query.setAction(parser.nextText());
                                break;
                            case "step":
                                // Convert String to int
                                String str = parser.nextText();
                                // Non-numeric or out-of-range text throws here. It is rewrapped by
                                // the catch below.
                                query.setStep((Integer.parseInt(str)));
                                break;
                            case "timestamp":
                                query.setTimestamp(parser.nextText());
                                break;
                            case "uuid":
                                query.setUuid(parser.nextText());
                                break;
                            case "meta":
                                // Extract metadata from the item's attributes
                                int attributeCount = parser.getAttributeCount();
                                Map<String, Object> metadata = new HashMap<>();
                                // A negative count means the parser is not positioned on a start
                                // tag, and it is treated as a parse failure.
                                if (attributeCount < 0) {
                                    throw new SmackException("Failed to parse the metadata element");
                                }

                                for (int i = 0; i < attributeCount; i++) {
                                    // Values are stored as strings, so a sender's meta value 3
                                    // comes back as "3".
                                    metadata.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                                }

                                query.setMetadata(metadata);
                                break;
                            case "data":
                                // The depth of the data start tag is passed so parseData stops at
                                // its matching end tag.
                                query.setData(parseData(parser, parser.getDepth()));
                            break;
                            default:
                                // Any unknown child element rejects the whole stanza.
                                throw new SmackException(String.format("Invalid element name: %s", name));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The closing tag at initialDepth ends the element this provider was
                        // called for.
                        if (parser.getDepth() == initialDepth) {
                            break outerloop;
                        }
                        break;
                }
            } catch (Exception e) {
                // Every failure, the namespace mismatch included, surfaces as a new SmackException
                // carrying the original's text and the original as its cause.
                throw new SmackException(String.format("QiIQProvider - An error occurred parsing IQ XML: %s", e.toString()), e);
            }
        }
        return query;
    }

    /**
     * Private method for parsing the data element of the XML
     *
     * @param parser       The XML parser
     * @param initialDepth The initial XML depth
     * @return The JSON object of the data element of the XML message
     */
    private JSONObject parseData(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        try {
            // Convert the XML data to a JSONObject
            StringBuilder xmlData = new StringBuilder();

            innerloop:
            while (true) {
                int next = parser.next();

                switch (next) {
                    case XmlPullParser.START_TAG:
                        // Only element names and text are rebuilt; attributes and namespaces
                        // inside data are dropped.
                        xmlData.append(String.format("<%s>", parser.getName()));
                        break;
                    case XmlPullParser.TEXT:
                        xmlData.append(XML.escape(parser.getText()));
                        break;
                    case XmlPullParser.END_TAG:
                        // The data closing tag is not appended, so the JSON has no data wrapper,
                        // matching what QiIQ writes inside data.
                        if (parser.getDepth() == initialDepth)
                            // We reached the end of the data element.
                            break innerloop;

                        xmlData.append(String.format("</%s>", parser.getName()));
                        break;
                }
            }

            // XML.toJSONObject infers types from text, so an element holding "3" comes back as a
            // number.
            return XML.toJSONObject(xmlData.toString());
        } catch (XmlPullParserException | IOException e) {
            // Parser and IO errors are rethrown unchanged. The caller's catch still wraps them in
            // a SmackException.
            throw e;
        } catch (Exception ex) {
            throw new SmackException(String.format("QiIQProvider - An error occurred parsing data: %s", ex.toString()), ex);
        }
    }
}
