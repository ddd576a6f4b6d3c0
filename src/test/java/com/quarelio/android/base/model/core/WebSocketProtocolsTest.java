/*
 * Runs the WebSocket clients end to end against the test server at Constants.QI_URL. The flow
 * registers an account, reads the mailed password and verifies with its SHA-1 hash to get key
 * material. It then authenticates, encrypts a file and lists it, shares its key with a second
 * account over an XMPP Connection, and reads that share back. Each step needs values from earlier
 * ones: qiid, mod and vval come from the verification result, while kpart1, expo and kpart3 are
 * decrypted with an AesUtil keyed by the pass hash. Two calls check the server's error codes, one
 * for a wrong key part and one for a missing file.
 */
package com.quarelio.android.base.model.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.network.EncryptionRequest;
import com.quarelio.android.base.xmpp.protocolmessages.VerificationMessage;
import com.quarelio.android.base.xmpp.smack.controllers.AuthenticationController;
import com.quarelio.android.base.xmpp.smack.controllers.KeyShareController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/** The WebSocket protocol clients against the server stand-in's WebSocket front, at the URL of the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketProtocolsTest {
    @Test
    public void registerVerifyAuthenticateThenEncryptAFileAndListItAndItsShares() throws Exception {
        XmppServer server = TestServer.get();
        Context context = RuntimeEnvironment.getApplication();
        String email = "wes@example.com", friend = "wes.friend@example.com";
        assertEquals("1", new Registration(Constants.QI_URL, email, 0, Locale.ENGLISH, context).call());
        // The password comes from the server's mail log; the clients take only its base-16 SHA-1
        // hash.
        String password = server.lastMail(email, "password"), passHash = SHA1.hash_output_b16(password);
        Verification verification = new Verification(Constants.QI_URL, email, passHash, context);
        assertEquals("success", verification.call());
        VerificationMessage crypto = verification.getFinalResult();
        // Fields A, C and F of the verification result are decrypted with this key; B, D and E are
        // used as they come.
        AesUtil key = new AesUtil(true, passHash);
        String qiid = crypto.getB(), mod = crypto.getD(), vval = crypto.getE(), kpart3 = key.decryptString(crypto.getF());
        assertEquals("success", new Authentication(Constants.QI_URL, qiid, vval, mod, kpart3, email, context, false).call());
        // Verifying the same account a second time yields the same qiid.
        Verification again = new Verification(Constants.QI_URL, email, passHash, context);
        assertEquals("success", again.call());
        assertEquals(qiid, again.getFinalResult().getB());
        // Changes only the first digit: a leading '0' becomes '1' and anything else becomes '0',
        // so the value always differs from kpart3 but keeps its length.
        String wrongKpart3 = (kpart3.charAt(0) == '0' ? "1" : "0") + kpart3.substring(1);
        assertEquals("ERAU5002", new Authentication(Constants.QI_URL, qiid, vval, mod, wrongKpart3, email, context, false).call());

        String kpart1 = key.decryptString(crypto.getA()), expo = key.decryptString(crypto.getC());
        // A name with a space and brackets, which must come back unchanged from the listing below.
        File file = new File(context.getFilesDir(), "plan [v2].txt");
        Files.write(file.toPath(), "plan".getBytes("UTF-8"));
        assertEquals("success", EncryptionRequest.performEncryption(email, qiid, vval, mod, kpart1, expo, file.getPath(), context));
        // A path that does not exist gives this error code instead of "success".
        assertEquals("EREN9101", EncryptionRequest.performEncryption(email, qiid, vval, mod, kpart1, expo, file.getPath() + ".none", context));
        // Encryption writes its output next to the input, with ".qi" appended to the name.
        File qi = new File(file.getPath() + ".qi");
        assertTrue(qi.exists());
        DirectoryStructure files = new DirectoryStructure(Constants.QI_URL, qiid, vval, email, context);
        assertEquals("success", files.call());
        assertEquals("plan [v2].txt", files.getDirsOrFiles().get(0).getDirName());
        // The listed file hash is the SHA-1 of the .qi file, and the same value is the key id
        // shared below.
        assertEquals(SHA1.hash_file_output_b16(qi), files.getDirsOrFiles().get(0).getFileHash());

        // The key shared with a second account over XMPP (KSV2), as the app shares it.
        new Registration(Constants.QI_URL, friend, 0, Locale.ENGLISH, context).call();
        // Writes this account's e-mail into g.txt in the app's crypto directory before the XMPP
        // login.
        Files.write(new File(new SystemProperties().getCryptoDirPath(context), "g.txt").toPath(), email.getBytes("UTF-8"));
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);
        connection.connect();
        assertEquals("Authentication Success", AuthenticationController.authenticate(email, password, "Wes", "Lee", "guid-1", connection, context));
        // The friend's qiid is read from the server's account list, since this test never logs in
        // as the friend.
        String friendQiid = server.accounts.byEmail(friend).qiid;
        assertEquals("success", new KeyShareController().keyShare(connection, passHash, "guid-1", files.getDirsOrFiles().get(0).getFileHash(), friendQiid, false, false, context));

        GetShareList shares = new GetShareList(Constants.QI_URL, qiid, kpart1, qi.getPath(), email, context);
        assertEquals("success", shares.call());
        // The share list fetched over WebSocket shows the one contact the key was shared with over
        // XMPP.
        assertEquals(1, shares.getSharedContacts().size());
        assertEquals(friend, shares.getSharedContacts().get(0).getEmail());
        assertEquals(friendQiid, shares.getSharedContacts().get(0).getQIID());
    }
}
