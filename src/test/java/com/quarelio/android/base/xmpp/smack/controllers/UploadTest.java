/*
 * Uploads an encrypted file through UploadController in two steps. qloudUpload (QLUP) answers with
 * a transaction, an upload UUID, the repository's host and port, and the file id; repoUpload
 * (RPUL) then sends the .qi file to that repository and returns a future holding its outputs.
 * encryptedFile registers and logs in a new account and encrypts 100000 random bytes. upload runs
 * both steps on the shared upload field and records fileId, which the tests use to look up the
 * file in the server's Uploads store.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dorrotro.android.data.Accounts;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.IProgressListener;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.Uploads;
import xmppstub.XmppServer;

/** An encrypted file uploaded through UploadController (QLUP, then RPUL) against the server stand-in's repository. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String GUID = "guid-1";

    private XmppServer server;
    private Context context;
    private Connection connection;
    /**
     * The cancel test's listener calls cancelTask on this field, so the upload and its
     * cancellation must go through this same instance.
     */
    private final UploadController upload = new UploadController();
    /**
     * Set by upload from the QLUP answer; the tests use it to query Uploads.
     */
    private String fileId;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        context = RuntimeEnvironment.getApplication();
        connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);
    }

    /** Registers and logs in the account, and encrypts a new file of 100000 random bytes; returns the .qi file. */
    private File encryptedFile(String email) throws Exception {
        String password = Accounts.register(connection, email);
        connection.disconnect();
        // The returned pass hash is dropped; later calls read it from User.getInstance(), which
        // the login fills in.
        Accounts.authenticateAs(connection, email, password, "Ann", GUID);
        // 100000 bytes produce a .qi file larger than the 45000-byte first chunk that the cancel
        // test expects, so a cancelled upload stops partway.
        byte[] content = new byte[100000];
        new Random().nextBytes(content);
        File plain = new File(context.getCacheDir(), "report.bin");
        Files.write(plain.toPath(), content);
        EncryptionController encryption = new EncryptionController();
        assertEquals("success", encryption.encryptFile(connection, User.getInstance().getPassHash(), GUID, plain.getPath(),
                context.getCacheDir().getPath(), context));
        return new File(encryption.getTextOutputCallbackMessage().get("EncryptedFilePath"));
    }

    /** QLUP for the file, then RPUL to the repository that its answer names; returns RPUL's outputs. */
    private Map<String, Object> upload(File qi, IProgressListener listener) throws Exception {
        // The 0 and "0" are the old version and the directory id.
        assertEquals("success", upload.qloudUpload(connection, User.getInstance().getPassHash(), GUID, 0, "0", qi.getPath(), context));
        Map<String, String> answer = upload.getQloudUploadTextOutputCallbackMessage();
        fileId = answer.get("FileId");
        // The literal 1 is a number the call does not use. get waits up to 60 seconds for RPUL to
        // finish and throws a TimeoutException after that.
        return upload.repoUpload(connection, listener, GUID, answer.get("RepoServerHost"), answer.get("RepoServerPort"),
                answer.get("Transaction"), answer.get("UploadUUID"), answer.get("QiServerURL"), 1, fileId, qi.getPath(), context)
                .get(60, TimeUnit.SECONDS);
    }

    @Test
    public void encryptedFileArrivesWholeAtTheRepositoryOnce() throws Exception {
        File qi = encryptedFile("ida@example.com");
        assertEquals("success", upload(qi, null).get("result"));
        // The repository must hold the .qi file byte for byte, not the plain content.
        assertArrayEquals(Files.readAllBytes(qi.toPath()), Uploads.of(server).file(fileId));

        // The repository holds the file now: QLUP for it again asks for no RPUL.
        UploadController again = new UploadController();
        assertEquals("success", again.qloudUpload(connection, User.getInstance().getPassHash(), GUID, 0, "0", qi.getPath(), context));
        // A missing Transaction in the second QLUP answer means the repository already has the
        // file and no RPUL is needed.
        assertNull(again.getQloudUploadTextOutputCallbackMessage().get("Transaction"));
    }

    @Test
    public void cancelledUploadStops() throws Exception {
        File qi = encryptedFile("jon@example.com");
        // The first progress report comes once the first chunk has arrived.
        Map<String, Object> result = upload(qi, progress -> upload.cancelTask());
        // A cancelled RPUL reports ERUP4012 under "error" rather than a "result".
        assertEquals("ERUP4012", result.get("error"));
        // Only the first chunk, 45000 bytes, reached the repository before the cancellation.
        assertEquals(45000, Uploads.of(server).received(fileId));
        // A partly received upload is not stored as a file, so the lookup returns null.
        assertNull(Uploads.of(server).file(fileId));
    }
}
