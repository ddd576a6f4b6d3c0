package com.quarelio.android.base.model.core;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.VerificationMessage;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/**
 * Example of the WebSocket protocol clients (RGST ... ALTC), each run against the server stand-in's WebSocket front and
 * its result printed. It is not part of the test run; run it with
 * {@code flock /tmp/xmpp-test.lock mvn -B -ntp -o test -Dtest=WebSocketProtocolsExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketProtocolsExample {
    private static void print(String keyword, Object result) {
        System.out.println(keyword + ": " + result);
    }

    @Test
    public void run() throws Exception {
        XmppServer server = TestServer.get();
        Context context = RuntimeEnvironment.getApplication();
        // The base URL Constants.QI_URL is qiUrl in assets/xmpp.properties, loaded when the app starts.
        // Most constructors take the base URL, then the user's qiid; RSWE and RSPW take the e-mail first.
        String url = Constants.QI_URL, email = "example@example.com", friend = "friend@example.com";

        print("RGST", new Registration(url, email, 0, Locale.getDefault(), context).call()); // "1": registered
        new Registration(url, friend, 0, Locale.getDefault(), context).call();
        print("RSWE", new ResendPassword(email, url, context).call()); // mails the password again
        String passHash = SHA1.hash_output_b16(server.lastMail(email, "password"));

        // RGVF proves the mailed password and gives the user's key material; a, c and f come encrypted under it.
        Verification verification = new Verification(url, email, passHash, context);
        print("RGVF", verification.call());
        VerificationMessage crypto = verification.getFinalResult();
        AesUtil key = new AesUtil(true, passHash);
        String qiid = crypto.getB(), kpart1 = key.decryptString(crypto.getA()), expo = key.decryptString(crypto.getC());
        String mod = crypto.getD(), vval = crypto.getE(), kpart3 = key.decryptString(crypto.getF());
        print("CRUP", new CryptoUpdate(url, qiid, crypto.getA(), crypto.getC(), crypto.getF(), email, context).call());
        print("AUTH", new Authentication(url, qiid, vval, mod, kpart3, email, context, false).call());

        // Files: encrypt one into <name>.qi, list the user's files, the file's shares and access log, decrypt it.
        File file = new File(context.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "Meeting at noon".getBytes("UTF-8"));
        String qi = file.getPath() + ".qi";
        print("ENCR", new Encryption(url, qiid, file.getPath(), vval, mod, kpart1, expo, true, email, context).call());
        DirectoryStructure files = new DirectoryStructure(url, qiid, vval, email, context);
        print("DSTR", files.call() + " " + files.getDirectories());
        GetShareList shares = new GetShareList(url, qiid, kpart1, qi, email, context);
        print("SHLS", shares.call() + " " + shares.getSharedContacts());
        Decryption decryption = new Decryption(url, qiid, qi, vval, mod, expo, true, email, context, false);
        print("DECR", decryption.call() + " " + new String(Files.readAllBytes(decryption.getDecryptedFile().toPath()), "UTF-8"));
        print("ALTC", new Analytics(url, qiid, SHA1.hash_file_output_b16(new File(qi)), vval, expo, mod, email, context).call());

        ManageContacts contacts = new ManageContacts(url, qiid, kpart1, Collections.singletonList(friend), ManageContacts.ContactMode.ADD, email, context);
        print("CNTC", contacts.call() + " " + contacts.getContactsFromServer());

        // CHPW: the key material encrypted under a new password; RSPW: the server sets and mails a new one.
        String newHash = SHA1.hash_output_b16("new password 1");
        print("CHPW", new ChangePassword(url, passHash, newHash, vval, expo, mod, kpart1, kpart3, qiid, email, context).call());
        print("RSPW", new ResetPassword(email, url, qiid, context).call());
    }
}
