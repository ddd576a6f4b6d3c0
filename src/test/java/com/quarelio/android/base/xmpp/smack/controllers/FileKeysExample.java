package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;

import com.dorrotro.android.data.Accounts;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Encrypto;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.Session;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.providers.qi.KeyUnshareProvider;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;
import com.quarelio.android.base.xmpp.smack.utils.Sha1Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/**
 * Example of the library calls for file keys, files, messages and sharing, each run against the XMPP server stand-in
 * and its result printed. It is not part of the test run; run it with
 * {@code mvn -B -ntp test -Dtest=FileKeysExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class FileKeysExample {
    private static final String GUID = "example-device";

    /**
     * UNSH: takes back the logged-in user's shares of a key from the given users (qiids), through KeyUnshareProvider,
     * and returns the flow's outputs ("keyunshareresult": one result per user) or its "ERROR".
     */
    public static Map<String, Object> unshare(Connection connection, String keyuid, List<String> qiids, String guid, Context context) throws Exception {
        // The logged-in user's key material, in the order the protocol handlers read it.
        Encrypto c = User.getInstance().getCrypto();
        String createCrypto = new Utils().getJson(new String[]{c.getQiId(), c.getKpart1(), c.getKpart3(), c.getExpo(), c.getMod(), c.getVval()});
        String metaData = new Utils().getJson(new String[]{"Example device", "arm64", "Android", "15", guid});
        String pluginJid = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();

        Map<String, Object> outputs = new HashMap<>();
        CompletableFuture<Map<String, Object>> done = new CompletableFuture<>();
        new KeyUnshareProvider().unshareKey(connection.getConnection(), connection.getConnection().getUser().toString(), pluginJid,
                createCrypto, metaData, keyuid, qiids, result -> {
                    outputs.putAll(result);
                    if (result.containsKey("RESULT") || result.containsKey("ERROR")) done.complete(outputs);
                });
        return done.get(60, TimeUnit.SECONDS);
    }

    /** Logs in on a fresh stream and returns the user's pass hash, which the calls below take as their password. */
    private static String logIn(Connection connection, String email, String password) throws Exception {
        connection.disconnect();
        String passHash = Accounts.authenticateAs(connection, email, password, "Ann", GUID);
        System.out.println("log in " + email + ": pass hash " + passHash);
        return passHash;
    }

    @Test
    public void run() throws Exception {
        XmppServer server = TestServer.get();
        Context context = RuntimeEnvironment.getApplication();
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);

        // Two accounts; the stand-in "mails" each its password to its log.
        RegistrationController.register("bob.example@example.com", GUID, connection, context, "AUTH1");
        String bobPassword = server.lastMail("bob.example@example.com", "password");
        RegistrationController.register("ann.example@example.com", GUID, connection, context, "AUTH1");
        String annPassword = server.lastMail("ann.example@example.com", "password");
        logIn(connection, "bob.example@example.com", bobPassword);
        String bobQiid = connection.getConnection().getUser().getLocalpart().toString();
        String annPassHash = logIn(connection, "ann.example@example.com", annPassword);

        // ENCR: a new key for messages; the key stays in Session under its keyuid.
        EncryptionController encryption = new EncryptionController();
        String keyuid = encryption.getKey(annPassHash, GUID, connection.getConnection(), context);
        System.out.println("EncryptionController.getKey: keyuid " + keyuid);
        String message = encryption.encryptMessage(keyuid, Session.getInstance().getKey(keyuid), "See you at noon");
        System.out.println("EncryptionController.encryptMessage: " + message);
        // The message is "100", the keyuid, then the ciphertext.
        System.out.println("DecryptionController.decryptMessage: "
                + new DecryptionController().decryptMessage(keyuid, message.substring(3 + keyuid.length())));

        // ENCR with a file: minutes.txt becomes minutes.txt.qi; the file's keyuid is the SHA-1 of the .qi file.
        File plain = new File(context.getCacheDir(), "minutes.txt");
        Files.write(plain.toPath(), "Minutes of the meeting".getBytes());
        System.out.println("EncryptionController.encryptFile: "
                + encryption.encryptFile(connection, annPassHash, GUID, plain.getPath(), context.getCacheDir().getPath(), context));
        String qi = encryption.getTextOutputCallbackMessage().get("EncryptedFilePath");
        String fileKeyuid = Sha1Util.hash_file_output160_b16(new File(qi));

        // KSV2: shares the file's key with Bob (qiids separated by ';').
        KeyShareController share = new KeyShareController();
        System.out.println("KeyShareController.keyShare: " + share.keyShare(connection, annPassHash, GUID, fileKeyuid, bobQiid, false, false, context));

        // DECR as Bob: the key (Base64), then the file, decrypted into a directory of its own (the .qi file is deleted).
        String bobPassHash = logIn(connection, "bob.example@example.com", bobPassword);
        DecryptionController decryption = new DecryptionController();
        System.out.println("DecryptionController.getKey: " + decryption.getKey(bobPassHash, GUID, fileKeyuid, context, connection.getConnection()));
        File out = new File(context.getCacheDir(), "bob");
        out.mkdirs();
        System.out.println("DecryptionController.decryptFile: " + decryption.decryptFile(connection.getConnection(), bobPassHash, GUID, qi, out.getPath(), context)
                + ", " + new String(Files.readAllBytes(new File(out, "minutes.txt").toPath())));

        // UNSH as Ann, then Bob's DECR is refused.
        logIn(connection, "ann.example@example.com", annPassword);
        System.out.println("KeyUnshareProvider.unshareKey: " + unshare(connection, fileKeyuid, Collections.singletonList(bobQiid), GUID, context));
        bobPassHash = logIn(connection, "bob.example@example.com", bobPassword);
        System.out.println("DecryptionController.getKey after unshare: " + decryption.getKey(bobPassHash, GUID, fileKeyuid, context, connection.getConnection()));
    }
}
