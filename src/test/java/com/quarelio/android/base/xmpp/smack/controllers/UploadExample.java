package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;

import com.dorrotro.android.data.Accounts;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.Uploads;
import xmppstub.XmppServer;

/**
 * Example of the library calls for a cloud upload, run against the XMPP server stand-in and its repository, with each
 * result printed. It is not part of the test run; run it with {@code mvn -B -ntp test -Dtest=UploadExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    private static final String GUID = "example-device";

    @Test
    public void run() throws Exception {
        XmppServer server = TestServer.get();
        Context context = RuntimeEnvironment.getApplication();
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);

        // An account, logged in on a fresh stream (the stand-in "mails" the password to its log).
        String email = "kim.example@example.com";
        RegistrationController.register(email, GUID, connection, context, "AUTH1");
        connection.disconnect();
        String passHash = Accounts.authenticateAs(connection, email, server.lastMail(email, "password"), "Kim", GUID);
        System.out.println("log in: pass hash " + passHash);

        // The file goes up encrypted: ENCR makes minutes.txt.qi.
        File plain = new File(context.getCacheDir(), "minutes.txt");
        Files.write(plain.toPath(), "Minutes of the meeting".getBytes());
        EncryptionController encryption = new EncryptionController();
        encryption.encryptFile(connection, passHash, GUID, plain.getPath(), context.getCacheDir().getPath(), context);
        String qi = encryption.getTextOutputCallbackMessage().get("EncryptedFilePath");

        // QLUP: arguments (connection, pass hash, GUID, old version, directory id, encrypted file, context). The answer
        // names the transaction, the upload's UUID, the Qi server, the repository's host and port and the file's id.
        UploadController upload = new UploadController();
        System.out.println("UploadController.qloudUpload: " + upload.qloudUpload(connection, passHash, GUID, 0, "0", qi, context));
        Map<String, String> answer = upload.getQloudUploadTextOutputCallbackMessage();
        System.out.println("answer: " + answer);

        // RPUL over the WebSocket to that repository (path from assets/endpoints.json). After the progress listener and
        // the GUID the arguments are: repository host, repository port, transaction, upload UUID, Qi server URL, a number
        // the call does not use, file id, then the encrypted file. upload.cancelTask() would stop it.
        Map<String, Object> result = upload.repoUpload(connection, progress -> System.out.println("progress: " + progress), GUID,
                answer.get("RepoServerHost"), answer.get("RepoServerPort"), answer.get("Transaction"), answer.get("UploadUUID"),
                answer.get("QiServerURL"), 1, answer.get("FileId"), qi, context).get(60, TimeUnit.SECONDS);
        System.out.println("UploadController.repoUpload: " + result);
        System.out.println("repository holds file " + answer.get("FileId") + ": " + Uploads.of(server).file(answer.get("FileId")).length + " bytes");
    }
}
