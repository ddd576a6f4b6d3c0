/*
 * Drives a ProtocolOrchestrator through the combined RGVF and AUTH login flow and plays the server
 * by hand. Each server step is built as JSON, decoded into a NewMessage and passed to doFlow. Each
 * client reply is decoded back from its own JSON so its data can be read. runToLastAuthStep takes
 * both tests up to the point where the server must prove it knows the shared hash h, and the two
 * tests differ only in the proof they send. Server values are computed with the same Data,
 * Sha1Util and AesUtil helpers, keyed by the password hash, so any difference in the client's
 * arithmetic shows up as a mismatch.
 */
package com.quarelio.android.base.xmpp.smack.protocol.qi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.google.gson.Gson;
import com.quarelio.android.base.xmpp.smack.utils.Sha1Util;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.QuareLioProtocolException;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login flow (RGVF, then AUTH) from startFlow to its outputs, against a server side
 * computed here with the same Data maths.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolOrchestratorTest {

    /**
     * Modulus used by both sides of the exponentiation. It is sent to the client as field d and
     * expected back in the createCrypto output.
     */
    private static final String MOD = "ffffffffffffffffffffffffffffff61";

    /**
     * The client gets this hash as its password input, and encrypt uses the same hash as the AES
     * key, so the client can decrypt what the test server side encrypts.
     */
    private final String passHash = hash("secret");
    /**
     * Random hex values made fresh for each test instance. The server hands them over encrypted in
     * RGVF step 4: kpart1 is checked later in the User crypto, and kpart3 goes into the final
     * hash.
     */
    private final String kpart1 = Data.random_b16(48), kpart3 = Data.random_b16(32), expo = Data.random_b16(32);
    /**
     * vval is sent in clear as field e and also XOR-masks g in AUTH step 2, so the later hash
     * comparison depends on the client removing that mask with the value it stored.
     */
    private final String vval = Data.random_b16(32);
    /**
     * JUnit creates a new instance for each test method, so the orchestrator's flow state does not
     * carry over between the two tests.
     */
    private final ProtocolOrchestrator orchestrator = new ProtocolOrchestrator();

    @Test
    public void loginVerifiesTheEmailThenAgreesOnTheAuthenticationHash() throws Exception {
        // h is the hash both sides should share at this point. The client has already sent
        // characters 0 to 9 of it as y, and the correct server proof is characters 10 to 19.
        String h = runToLastAuthStep();
        // A null reply means the flow has finished with nothing more to send. The crypto material
        // it created is then read from the output map.
        assertNull(orchestrator.doFlow(server("AUTH", 6, "22", map("x", h.substring(10, 20)))));

        // createCrypto is expected as a JSON array of the qiid, the three key values encrypted
        // under the password hash, the modulus and vval. This equality assumes that encrypting the
        // same text with the same key gives the same result.
        assertEquals(new Gson().toJson(new String[] {"q1", encrypt(kpart1), encrypt(kpart3), encrypt(expo), MOD, vval}),
                orchestrator.getOutputMap().get("createCrypto"));
    }

    @Test
    public void loginRefusesAServerThatCannotProveTheSharedHash() throws Exception {
        String h = runToLastAuthStep();
        try {
            // Characters 20 to 29 are the wrong slice of h, so the client must reject the proof
            // with ERAU4006, marked as a client error.
            orchestrator.doFlow(server("AUTH", 6, "22", map("x", h.substring(20, 30))));
            fail("a wrong server proof was accepted");
        } catch (QuareLioProtocolException e) {
            assertEquals("ERAU4006", e.getMessage());
            assertTrue(e.isClientError());
        }
    }

    /** Runs RGVF and AUTH up to the server's M6, checking each client step; returns the hash h. */
    private String runToLastAuthStep() throws Exception {
        // The password input is already hashed, and metaData is a JSON array of device fields
        // passed as one string.
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("email", "ann@example.org");
        inputs.put("password", passHash);
        inputs.put("metaData", "[\"phone\",\"arm\",\"android\",\"14\",\"guid-1\"]");
        Map<String, Object> m1 = data(orchestrator.startFlow(Flow.RGVF_AUTH, inputs));
        assertEquals("ann@example.org", m1.get("email"));

        // RGVF: the client proves the password by hashing the RV that the server encrypted with it
        String rv = Data.random_b16(40);
        // Server step 2 sends a random RV encrypted under the password hash. The client's step 3
        // must answer with the hash of the decrypted RV.
        Map<String, Object> m3 = data(orchestrator.doFlow(server("RGVF", 2, "11", map("encrRV", encrypt(rv)))));
        assertEquals(hash(rv), m3.get("hashRV"));

        // Server step 4 ends RGVF. Fields a, c and f carry kpart1, expo and kpart3 encrypted, b is
        // the qiid, d the modulus and e vval. The client answers with an AUTH message under the
        // same qiid and stores kpart1 in the User singleton.
        NewMessage auth1 = orchestrator.doFlow(server("RGVF", 4, "11", map("a", encrypt(kpart1), "b", "q1",
                "c", encrypt(expo), "d", MOD, "e", vval, "f", encrypt(kpart3))));
        assertEquals("q1", auth1.getQiid());
        assertEquals(kpart1, User.getInstance().getCrypto().getKpart1());

        // AUTH: a Diffie-Hellman exchange on g, then both sides hash the shared value with kpart3
        String g = Data.random_b16(32), s = Data.random_b16(32);
        // AUTH step 2 sends g masked with vval. The client's reply carries encrX, which the server
        // side below treats as the client's public value.
        String encrX = (String) data(orchestrator.doFlow(server("AUTH", 2, "22", map("xorChallenge", Data.XORb16(g, vval, 32))))).get("encrX");
        // AUTH step 4 sends g raised to s modulo MOD. The client replies with y.
        String y = (String) data(orchestrator.doFlow(server("AUTH", 4, "22", map("encrY", Data.aexpobmodmb16(g, s, MOD, 32))))).get("y");
        // Server side of the shared value: encrX raised to s modulo MOD, with kpart3 appended,
        // then hashed. Its first ten characters must equal the client's y.
        String h = hash(Data.aexpobmodmb16(encrX, s, MOD, 32) + kpart3);
        assertEquals(h.substring(0, 10), y);
        return h;
    }

    /**
     * Wraps the checked exception so the helper can be used in field initialisers such as
     * passHash.
     */
    private static String hash(String text) {
        try {
            return Sha1Util.hash_output_b16(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Produces ciphertext in the form the server sends it: AES under passHash, then Base64 with no
     * line breaks so it fits in a single JSON string.
     */
    private String encrypt(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AesUtil(false, passHash).encrypt(text, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Builds a map from alternating key and value arguments. An odd number of arguments fails on
     * pairs[i + 1].
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A server message as it arrives: JSON read by Gson, as QuareLioMechanism reads it. */
    private static NewMessage server(String action, int step, String timestamp, Map<String, Object> data) {
        // Every server message uses qiid q1. In this class, timestamp 11 marks RGVF messages and
        // 22 marks AUTH ones, and the uuid is built from the timestamp.
        Map<String, Object> message = map("qiid", "q1", "action", action, "step", step, "timestamp", timestamp,
                "uuid", "u-" + timestamp, "data", data);
        // Going through Gson JSON, instead of building a NewMessage directly, gives doFlow the
        // same object shape that a decoded incoming message has.
        return (NewMessage) NewMessage.decodeJson(new Gson().toJson(message), NewMessage.class);
    }

    /** The data of a client message, as the server reads it from the JSON sent. */
    private static Map<String, Object> data(NewMessage clientMessage) {
        // Decodes the client's serialized JSON, so the assertions see what would be sent rather
        // than the object in memory. The cast assumes the data decodes to a map.
        return (Map<String, Object>) ((NewMessage) NewMessage.decodeJson(clientMessage.getJson(), NewMessage.class)).getData();
    }
}
