/*
 * Tests file and message encryption, key sharing and unsharing through EncryptionController,
 * DecryptionController and KeyShareController against the XMPP server from TestServer. Each test
 * registers an account and logs in through logIn, which drops the shared connection first, then
 * passes the returned pass hash to the controllers. encryptFile always writes CONTENT to
 * minutes.txt in the cache directory and encrypts it there, so every test reuses the same plain
 * and .qi paths. The sharing test switches between two accounts on the one connection: it shares
 * the file key, decrypts as the second account, unshares the key and checks that decryption is
 * then refused.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrotro.android.data.Accounts;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.Session;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;
import com.quarelio.android.base.xmpp.smack.utils.Sha1Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/** File keys, files, messages, sharing and unsharing through the app's controllers, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileKeysTest {
    /**
     * Passed as the device argument to every login and every controller call in this class.
     */
    private static final String GUID = "guid-1";
    /**
     * The word "Minutes" lets the first test check that the .qi file does not hold the text in
     * readable form.
     */
    private static final byte[] CONTENT = "Minutes of the meeting\n".getBytes();

    private XmppServer server;
    private Context context;
    private Connection connection;
    /**
     * The app's cache directory: plain files, .qi files and decryption output directories all go
     * here.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        context = RuntimeEnvironment.getApplication();
        // One connection for the whole test; logging in as another account reuses it after a
        // disconnect.
        connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);
        dir = context.getCacheDir();
    }

    /** Logs in on a fresh stream and returns the pass hash the calls take. */
    private String logIn(String email, String password) throws Exception {
        // Disconnecting first makes each authentication run on a new stream, even while another
        // account is still logged in on this connection.
        connection.disconnect();
        // The first name "Ann" is used for every account in this class; only the returned pass
        // hash is used afterwards.
        return Accounts.authenticateAs(connection, email, password, "Ann", GUID);
    }

    /** Encrypts a new file with CONTENT and returns the path of its .qi file. */
    private String encryptFile(String passHash) throws Exception {
        File plain = new File(dir, "minutes.txt");
        Files.write(plain.toPath(), CONTENT);
        EncryptionController encryption = new EncryptionController();
        // The output paths are kept on the controller instance, so they must be read from this
        // same instance after the call returns.
        assertEquals("success", encryption.encryptFile(connection, passHash, GUID, plain.getPath(), dir.getPath(), context));
        return encryption.getTextOutputCallbackMessage().get("EncryptedFilePath");
    }

    /** Decrypts the .qi file into a directory of its own, which the decryption makes, and returns the status. */
    private String decryptFile(String passHash, String qi, File out) throws Exception {
        // Unlike encryptFile, this call takes the underlying XMPP connection from getConnection()
        // rather than the Connection wrapper.
        return new DecryptionController().decryptFile(connection.getConnection(), passHash, GUID, qi, out.getPath(), context);
    }

    @Test
    public void fileEncryptedByOneAccountDecryptsToTheSameBytes() throws Exception {
        String passHash = logIn("dee@example.com", Accounts.register(connection, "dee@example.com"));
        String qi = encryptFile(passHash);
        // Reads the encrypted file as text and checks that the plain content does not appear in
        // it.
        assertFalse(new String(Files.readAllBytes(new File(qi).toPath())).contains("Minutes"));

        // A regular file at the output path means decryption cannot create its output directory
        // there.
        File blocked = new File(dir, "a-file-not-a-folder");
        Files.write(blocked.toPath(), CONTENT);
        // Run on another thread with a 30-second limit: get throws a TimeoutException if the
        // failing decryption has not returned, so the test fails instead of hanging.
        String failed = Executors.newSingleThreadExecutor().submit(() -> new DecryptionController().decryptFile(
                connection.getConnection(), passHash, GUID, qi, blocked.getPath(), context)).get(30, TimeUnit.SECONDS);
        // The returned status is the assertion message, so a failure shows what came back.
        assertTrue(failed, failed.startsWith("Decryption failed"));

        File out = new File(dir, "dee");
        assertEquals("success", decryptFile(passHash, qi, out));
        // The decrypted file comes back under its original name, inside the directory that
        // decryption created.
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(out, "minutes.txt").toPath()));
    }

    @Test
    public void keyFetchedBackEncryptsAndDecryptsAMessage() throws Exception {
        String passHash = logIn("fay@example.com", Accounts.register(connection, "fay@example.com"));
        EncryptionController encryption = new EncryptionController();
        // getKey returns only the key id; the key bytes are read from the Session singleton under
        // that id.
        String keyuid = encryption.getKey(passHash, GUID, connection.getConnection(), context);
        byte[] key = Session.getInstance().getKey(keyuid);

        String keyString = new DecryptionController().getKey(passHash, GUID, keyuid, context, connection.getConnection());
        // DecryptionController.getKey returns the key as Base64 without line breaks, so it is
        // compared with the Session bytes encoded using NO_WRAP.
        assertEquals(android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP), keyString);

        String message = encryption.encryptMessage(keyuid, key, "See you at noon");
        // An encrypted message is "100", then the key id, then the ciphertext. Stripping 3 plus
        // the key id's length, for example 43 characters for a 40-character id, leaves only the
        // ciphertext for decryptMessage.
        assertTrue(message, message.startsWith("100" + keyuid));
        assertFalse(message, message.contains("noon"));
        assertEquals("See you at noon", new DecryptionController().decryptMessage(keyuid, message.substring(3 + keyuid.length())));
    }

    @Test
    public void sharedKeyDecryptsForTheSecondAccountUntilUnshared() throws Exception {
        // Registers gus without logging in; the password is kept for his logins later on.
        String bobPassword = Accounts.register(connection, "gus@example.com");
        String bobQiid = server.accounts.byEmail("gus@example.com").qiid;
        String passHash = logIn("hal@example.com", Accounts.register(connection, "hal@example.com"));
        String qi = encryptFile(passHash);
        byte[] encrypted = Files.readAllBytes(new File(qi).toPath());
        // The key id is derived from the .qi file's bytes with Sha1Util, and the share and unshare
        // calls both use it.
        String keyuid = Sha1Util.hash_file_output160_b16(new File(qi));

        KeyShareController share = new KeyShareController();
        assertEquals("success", share.keyShare(connection, passHash, GUID, keyuid, bobQiid, false, false, context));

        // Logs in as gus on the same connection, which ends hal's session.
        String bobPassHash = logIn("gus@example.com", bobPassword);
        File out = new File(dir, "gus");
        assertEquals("success", decryptFile(bobPassHash, qi, out));
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(out, "minutes.txt").toPath()));

        // hal's password was not kept, so it is read from the last password the server mailed to
        // hal.
        logIn("hal@example.com", server.lastMail("hal@example.com", "password"));
        Map<String, Object> unshared = FileKeysExample.unshare(connection, keyuid, Collections.singletonList(bobQiid), GUID, context);
        // One qiid was unshared, so the result is a one-element list holding "success".
        assertEquals(Collections.singletonList("success"), unshared.get("keyunshareresult"));

        bobPassHash = logIn("gus@example.com", bobPassword);
        // Puts back the exact encrypted bytes that were saved before sharing, so the last
        // decryption works on the original .qi file.
        Files.write(new File(qi).toPath(), encrypted);
        // Uses a new output directory because "gus" already holds the earlier decrypted file.
        String refused = decryptFile(bobPassHash, qi, new File(dir, "gus2"));
        assertTrue(refused, refused.startsWith("ERDE5002"));
    }
}
