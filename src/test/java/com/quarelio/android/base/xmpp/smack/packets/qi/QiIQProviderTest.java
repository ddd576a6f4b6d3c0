/*
 * Round-trips a QI IQ through Smack's parser. Each test registers QiIQProvider for the QI element
 * and namespace, then feeds XML to PacketParserUtils.parseIQ, which picks the provider by element
 * and namespace. The first test serializes a fully filled IQ with toXML and checks that action,
 * step, qiid, metadata and JSON data come back, including text that XML must escape. The second
 * test feeds a hand-written query with an unexpected child element and expects the parse to throw.
 */
package com.quarelio.android.base.xmpp.smack.packets.qi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** A QI IQ written by QiIQ reads back through QiIQProvider as the program registers it. */
@RunWith(RobolectricTestRunner.class)
public class QiIQProviderTest {

    @Test
    public void writtenIqParsesBackWithDataAndMeta() throws Exception {
        // ProviderManager keeps providers in static state, and each test registers its own so that
        // neither test depends on the other having run first.
        ProviderManager.addIQProvider(QiIQ.ELEMENT, QiIQ.NAMESPACE, new QiIQProvider());
        QiIQ iq = new QiIQ(QiIQ.ELEMENT, QiIQ.NAMESPACE);
        iq.setType(IQ.Type.set);
        iq.setQiid("abc");
        iq.setAction("CHPW");
        iq.setStep(3);
        iq.setTimestamp("1700000000");
        iq.setUuid("u-1");
        Map<String, Object> meta = new HashMap<>();
        meta.put("device", "phone");
        iq.setMetadata(meta);
        // The name value contains &, < and >, so this checks that the JSON text is escaped when
        // written and restored when parsed.
        iq.setData(new JSONObject().put("xorChallenge", "00ff").put("name", "R&D <notes>.txt"));

        XmlPullParser parser = PacketParserUtils.getParserFor(iq.toXML().toString());
        QiIQ back = (QiIQ) PacketParserUtils.parseIQ(parser);

        assertEquals("CHPW", back.getAction());
        assertEquals(3, back.getStep());
        assertEquals("abc", back.getQiid());
        assertEquals("phone", back.getMetadata().get("device"));
        assertEquals("00ff", back.getData().getString("xorChallenge"));
        assertEquals("R&D <notes>.txt", back.getData().getString("name"));
    }

    @Test
    public void unknownChildElementIsRefused() throws Exception {
        ProviderManager.addIQProvider(QiIQ.ELEMENT, QiIQ.NAMESPACE, new QiIQProvider());
        // The bogus child inside the query is the element the provider is expected to reject.
        String xml = "<iq type='result' id='1'><query xmlns='quarelio:protocol:qi'><bogus>1</bogus></query></iq>";
        try {
            PacketParserUtils.parseIQ(PacketParserUtils.getParserFor(xml));
            // An AssertionError is an Error, not an Exception, so the catch below does not swallow
            // it, and a successful parse fails the test.
            throw new AssertionError("parsed");
        } catch (Exception e) {
            // Matching on toString, which includes the exception class and its message, puts the
            // whole failure text into the assertion message when the match fails.
            assertTrue(e.toString(), e.toString().contains("Invalid element name"));
        }
    }
}
