/*
 * Parses the child element of a quarelio:chatinvite IQ into a ChatIQ. It walks the XML with pull
 * events, storing the text of each known child in the matching ChatIQ field and collecting the
 * data element's children into a string map through parseData. Parsing ends at the end tag whose
 * depth equals the starting depth. Any failure, including an unknown element name, a namespace
 * mismatch or a non-numeric step, is rethrown as a SmackException.
 */
package com.quarelio.android.base.xmpp.smack.packets.chat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Smack calls parse with the parser on the IQ child's start tag and initialDepth set to that
 * element's depth.
 */
public class ChatIQProvider extends IQProvider<ChatIQ> {

    @Override
    public ChatIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        try {
            // The element name and namespace are fixed here rather than copied from the XML.
            ChatIQ iq = new ChatIQ("query", "quarelio:chatinvite");

            while (true) {
                // The first next() steps past the current start tag, so the "query" case below
                // sees only nested query elements.
                int eventType = parser.next();

                String name;
                String ns;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        ns = parser.getNamespace();

                        // Any element name without a case here aborts the parse, so a new field
                        // needs its own case.
                        switch (name) {
                            case "query":
                                if (!ns.equals("quarelio:chatinvite")) {
                                    String message = String.format("Namespace mismatch.  %s is expected but %s is found.", "quarelio:chatinvite", ns);
                                    throw new SmackException(message);
                                }
                                break;
                            case "qiid":
                                iq.setQiid(parser.nextText());
                                break;
                            case "action":
                                iq.setAction(parser.nextText());
                                break;
                            case "step":
                                // Non-numeric text throws NumberFormatException, which the outer
                                // catch wraps.
                                iq.setStep(Integer.parseInt(parser.nextText()));
                                break;
                            case "uuid":
                                iq.setUuid(parser.nextText());
                                break;
                            case "timestamp":
                                iq.setTimestamp(parser.nextText());
                                break;
                            case "data":
                                // The data element's own depth is passed so that parseData returns
                                // at its matching end tag.
                                Map<String, String> data = parseData(parser, parser.getDepth());
                                iq.setData(data);
                                break;
                            case "error":
                                // Stores the text of an "error" child; getError in ChatIQListener
                                // reads it back through getErr.
                                iq.setErr(parser.nextText());
                                break;
                            case "stackTrace":
                                iq.setStackTrace(parser.nextText());
                                break;
                            default:
                                String message = String.format("Invalid element name: %s", name);
                                throw new SmackException(message);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the end tag closing the IQ child returns; end tags of nested
                        // elements continue the loop.
                        if (parser.getDepth() == initialDepth) {
                            return iq;
                        }
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception ex) {
            // Every failure, including SmackExceptions thrown above, is wrapped again with this
            // prefix.
            String message = String.format("QiIQProvider - An error occurred parsing IQ XML: %s", ex.toString());
            throw new SmackException(message, ex);
        }
    }

    /**
     * Builds a flat map from child name to text. The key is set on a start tag and cleared on an
     * end tag, so text between elements is ignored, and a repeated child name keeps its last
     * value.
     */
    private Map<String, String> parseData(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        try {
            Map<String, String> map = new HashMap<>();

            String key = null;

            while(true) {
                int eventType = parser.next();

                switch(eventType) {
                    case XmlPullParser.START_TAG:
                        key = parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        key = null;
                        if (parser.getDepth() == initialDepth) {
                            return map;
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String value = parser.getText();
                        // An empty element produces no TEXT event, so its name never enters the
                        // map.
                        if (key != null && value != null) {
                            map.put(key, value);
                        }
                }
            }
        } catch (XmlPullParserException | IOException ee) {
            // Parser and I/O errors are rethrown unchanged; only other exceptions are wrapped.
            throw ee;
        } catch (Exception ex) {
            throw new SmackException(String.format("QiIQProvider - An error occurred parsing data: %s", ex.toString()), ex);
        }
    }
}
