/*
 * Runs a four-step websocket exchange that turns a local encrypted file into a plain copy in the
 * public Downloads directory. call() checks the input and output paths, connects, then blocks on a
 * lock until onClose or onError reports that the session ended. onOpen sends step 1 and installs a
 * handler: a step 2 reply is answered with a step 3 checksum built by receiveM2, and a step 4
 * reply makes receiveM4 rebuild the AES key from three masked parts and decrypt the file.
 * receiveM2 must run before receiveM4 because it stores the challenge that seeds the key stream
 * both of them read. call() returns the protocol result, either "success" or an error code.
 */
package com.quarelio.android.base.model.core;

import android.content.Context;
import android.os.Environment;

import com.quarelio.android.base.R;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.messages.DecryptionMessage;
import com.quarelio.android.base.model.messages.Message;
import com.quarelio.android.base.model.protocol.Protocol;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

/**
 * The Decryption protocol decrypts a local .qi file with key parts received from the server
 * and stores the result in the Downloads directory.
 */
public class Decryption extends Protocol {
    /**
     * Lock and monitor shared by the thread blocked in call() and the websocket callback threads;
     * sessionEnded is only read or written while holding it.
     */
    private final Object synchronizer = new Object();
    private boolean sessionEnded = false;
    private File decryptedFile;
    /**
     * xorKey, mod and expo come from the constructor; challenge is unmasked in receiveM2 and read
     * again in receiveM4 to rebuild the same key stream.
     */
    private String xorKey, mod, expo, challenge, filePath;
    /**
     * Step 3 JSON that receiveM2 leaves here; the message handler sends it right after receiveM2
     * returns true.
     */
    private String messageToSend;
    /**
     * owner and readOnly stay false until a step 4 reply is handled; callers read them through the
     * getters.
     */
    private boolean owner;
    private boolean readOnly;
    private boolean overwrite;

    /**
     * A field rather than a local, so the finally block in receiveM4 can close it whatever
     * happens.
     */
    private FileOutputStream decfos;

    /**
     * When true, the output is named after the app_name string resource and the .qi extension
     * check is skipped.
     */
    private boolean mFileHasNoExt;
    private Context mContext;

    public Decryption(final String qiid, final String email, String filePath, String xorKey, String mod, String expo, boolean overwrite, String URL, Context context, boolean mFileHasNoExt) {
        super(qiid, email, "DECR", URL, context);
        this.filePath = filePath;
        this.xorKey = xorKey;
        this.mod = mod;
        this.expo = expo;
        this.overwrite = overwrite;
        this.mContext = context;
        this.mFileHasNoExt = mFileHasNoExt;
    }

    @Override
    public String call() {
        boolean error = false;
        ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
        ClientManager client = ClientManager.createClient();
        Logger.info("---Started Decryption---");
        File file = new File(filePath);
        String fileName;
        if (mFileHasNoExt) {
            fileName = mContext.getString(R.string.app_name);
        } else {
            // Drops the last three characters and then the directory part, e.g.
            // "/sdcard/doc.pdf.qi" becomes "/sdcard/doc.pdf" and then "doc.pdf".
            fileName = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 3); // removes .qi extension
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length()); // remove directory path
        }
        // The output always goes to the public Downloads directory, so a second run on the same
        // file finds its earlier output there and the overwrite flag decides what happens.
        decryptedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator, fileName);
        // Checks run in this order: extension, input exists, then an existing output (rejected, or
        // deleted when overwrite is set); an empty input is only rejected when no earlier output
        // exists.
        if (!file.getAbsolutePath().endsWith(".qi") && !mFileHasNoExt) {
            setProtocolResult("ERDE9103");
            error = true;
        } else {
            Logger.error("2---file ends with qi---");
            if (file.exists()) {
                Logger.error("3---file path exists---");
                if (decryptedFile.exists()) {
                    Logger.error("6---encrypted file exists---");
                    if (!overwrite) {
                        setProtocolResult("ERDE9100");
                        error = true;
                    } else {
                        Logger.error("7---file getting overwritten---");
                        decryptedFile.delete();
                    }
                } else if (file.length() == 0) {
                    setProtocolResult("ERDE9102");
                    error = true;
                }
            } else {
                setProtocolResult("ERDE9101");
                error = true;
            }
        }
        // Validation failures return here, before any connection is opened, so no callback ever
        // runs.
        if (error) {
            Logger.error("---decryption completed with error---" + getProtocolResult());
            Logger.info("---Completed Decryption---");
            return getProtocolResult();
        }

        try {
            // Registers this object as the endpoint; onOpen, onError and onClose are then invoked
            // by the client on its own threads.
            client.connectToServer(this, cec, getURI());
        } catch (DeploymentException | IOException e) {
            Logger.error("Connection to the server could not be established.ERPE9002", e);
            this.setProtocolResult("ERPE9002");
            Logger.info("---Completed Decryption---");
            return getProtocolResult();
        }

        // The loop guards against spurious wakeups; only onClose or onError set sessionEnded. An
        // interrupt records ERPE9003 and falls through to return the result.
        synchronized (synchronizer) {
            try {
                while (!sessionEnded) {
                    synchronizer.wait();
                }
            } catch (InterruptedException e) {
                Logger.error("Protocol Interrupted. ERPE9003", e);
                this.setProtocolResult("ERPE9003");
            }
        }
        Logger.info("---Completed Decryption---");
        return this.getProtocolResult();
    }

    @Override
    public void onOpen(Session session, EndpointConfig endpointConfig) {
        Object data = new Object();
        // Step 1 carries only an empty object as data; the server replies with step 2.
        NewMessage messageObj = new NewMessage(qiid, "DECR", 1, getTimeStamp(), getEmail(), getContext());

        messageObj.setData(data);

        String message = messageObj.getJson();

        try {
            Logger.info("Sending Message: " + message);
            session.getBasicRemote().sendText(message);
        } catch (IOException e) {
            Logger.error("Could not send M1 to the server. ERDE9001", e);
            this.setProtocolResult("ERDE9001");
            try {
                session.close();
            } catch (IOException ioe) {
                Logger.error("Could not close the connection to the server. ERDE9007", ioe);
            }
            return;
        }

        // Lets the session sit idle for up to 100000 ms (100 s) while waiting for the server's
        // replies.
        session.setMaxIdleTimeout(100000);

        session.addMessageHandler(new MessageHandler.Whole<String>() {

            @Override
            public void onMessage(String text) {

                Logger.info("Received message: " + text);

                NewMessage message = (NewMessage) NewMessage.decodeJson(text, NewMessage.class);

                int step = message.getStep();
                String error = message.getError();

                if (error == null) {

                    boolean result = true;

                    DecryptionMessage messageData = DecryptionMessage.decodeData(message);

                    String msgToSend = null;

                    // Only step 2 produces an outgoing message; step 4 ends the exchange, and any
                    // other step is treated as an error.
                    switch (step) {

                        case 2:
                            result = receiveM2(messageData, message.getUUID());
                            if (result) {
                                msgToSend = messageToSend;
                            }
                            break;

                        case 4:
                            result = receiveM4(messageData);
                            break;
                        default:

                            Logger.error("Default Case. Incorrect step: " + step + ". ERDE9002");
                            setProtocolResult("ERDE9002");
                            result = false;
                            break;

                    }

                    try {

                        // With nothing to send, either because step 4 was handled or a step
                        // failed, the session is closed, which fires onClose and releases the
                        // thread waiting in call().
                        if (msgToSend != null) {

                            Logger.info("Sending Message: " + msgToSend);
                            session.getBasicRemote().sendText(msgToSend);

                        } else {
                            if (result) {
                                setProtocolResult("success");
                            } else {
                                // delete the partially decrypted file
                                if (decryptedFile.exists()) {
                                    decryptedFile.delete();
                                }
                            }

                            session.close();
                        }

                    } catch (IOException e) {
                        Logger.error("Could not send M3 / M5 to the server. ERDE9003", e);
                        setProtocolResult("ERDE9003");
                    }

                } else {

                    try {

                        // delete file
                        Logger.error("Error received from the server in Decryption protocol. " + error + "\n" + message.getStackTrace());
                        setProtocolResult(error);

                        // A server error can arrive after the output was opened, so any output
                        // file is removed before closing.
                        if (decryptedFile.exists()) {
                            decryptedFile.delete();
                        }
                        session.close();
                    } catch (IOException e) {
                        Logger.error("Could not close the connection to the server. ERDE9007", e);
                        setProtocolResult("ERDE9007");
                    }
                }
            }

        });

    }

    @Override
    public void onError(Session session, Throwable t) {
        Logger.error("Error has occured on the session to the server. ERDE9004", t);
        this.setProtocolResult("ERDE9004");

        // Setting the flag under the lock and notifying wakes call(); onClose does the same, so
        // call() returns whichever callback runs first.
        synchronized (synchronizer) {
            sessionEnded = true;
            synchronizer.notifyAll();
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        Logger.info("Session has been Closed : " + closeReason.getCloseCode());
        super.onClose(session, closeReason);

        synchronized (synchronizer) {
            sessionEnded = true;
            synchronizer.notifyAll();
        }
    }

    /**
     * Unmasks the challenge by XORing it with xorKey at length 32, hashes the encrypted file,
     * masks that hash with the first 40 characters of the LGenerator stream built from challenge,
     * expo and mod, and stores the resulting step 3 JSON. It returns false, with ERDE9008, only
     * when hashing fails.
     */
    private boolean receiveM2(DecryptionMessage d, String dMsgUUID) {
        String xorChallenge = d.getXorChallenge(); // C

        challenge = Data.XORb16(xorChallenge, xorKey, 32);

        File file = new File(filePath);
        String L1;
        try {
            L1 = SHA1.hash_file_output_b16(file);
        } catch (NoSuchAlgorithmException | IOException e) {

            Logger.error("Hash computation failed : " + file.getAbsolutePath(), e);
            setProtocolResult("ERDE9008");
            return false;
        }

        LGenerator lgenerator = new LGenerator(challenge, expo, mod);

        // 10 * 4 = 40 matches the XOR length on the next line; a SHA-1 digest is 20 bytes, which
        // is 40 hex digits.
        String L = lgenerator.getL(10 * 4);

        L1 = Data.XORb16(L1, L, 40);

        // Carries the UUID of the received step 2 message.
        Message m3 = new Message(qiid, "DECR", 3, getTimeStamp(), getEmail(), getContext(), dMsgUUID);

        DecryptionMessage dData = new DecryptionMessage();
        dData.setXorChecksum(L1);

        m3.setData(dData);

        messageToSend = m3.getJson();
        return true;
    }

    /**
     * Rebuilds the key stream from the same challenge, expo and mod, unmasks three key parts,
     * derives an AES key that decrypts the header, and uses the key from the header to decrypt the
     * whole file into decryptedFile. The stream must be read in the order 40, 48, 48, 16
     * characters, because each getL call continues where the last one stopped.
     */
    private boolean receiveM4(DecryptionMessage messageData) {

        String xorK1 = messageData.getXorKPart1();
        String xorK2 = messageData.getXorKPart2();
        String xorK4 = messageData.getXorKPart4();

        String enc_head = messageData.getHeader();

        enc_head = Data.remove0begg_header(enc_head);

        // The server sends these flags as numbers; only 1 counts as true.
        readOnly = (messageData.getReadOnly() == 1);
        owner = (messageData.getIsOwner() == 1);

        LGenerator lgenerator = new LGenerator(challenge, expo, mod);

        // skip the part already used for the checksum in M3
        lgenerator.getL(10 * 4);

        String k1 = Data.XORb16(xorK1, lgenerator.getL(12 * 4), 48);

        String k2 = Data.XORb16(xorK2, lgenerator.getL(12 * 4), 48);

        String k4 = Data.XORb16(xorK4, lgenerator.getL(4 * 4), 16);

        // k1 and k2 are 48 characters each and XOR to 48, and k4 adds 16, so the text turned into
        // key bytes is 64 characters long.
        byte[] byte_k1k2k4 = Data.encryptionKey(Data.XORb16(k1, k2, 48) + k4);

        SecretKeySpec k = new SecretKeySpec(byte_k1k2k4, "AES");

        AesUtil a1;

        try {
            a1 = new AesUtil(k);
        } catch (Exception e) {

            Logger.error("Decryption failed : ", e);
            this.setProtocolResult("ERDE9005");
            return false;
        }

        // The key derived from the server's parts only opens the header; what the header yields
        // replaces byte_k1k2k4 and becomes the key for the file content.
        byte_k1k2k4 = a1.decrypt_header(byte_k1k2k4, enc_head);

        k = new SecretKeySpec(byte_k1k2k4, "AES");

        AesUtil a2;
        try {
            a2 = new AesUtil(k);
        } catch (Exception e) {

            Logger.error("Decryption failed : ", e);
            this.setProtocolResult("ERDE9006");
            return false;
        }
        // The explicit closes handle the success path and the finally block handles the failure
        // path; closing a stream that is already closed has no effect, as the Closeable contract
        // states.
        FileInputStream encfis = null;
        try {
            encfis = new FileInputStream(filePath);
            decfos = new FileOutputStream(decryptedFile);
            a2.decrypt(encfis, decfos);
            encfis.close();
            decfos.close();

        } catch (IOException e) {

            Logger.error("Decryption failed : ", e);
            // Returning false makes the message handler delete the partial output before closing
            // the session.
            this.setProtocolResult("ERDE9009");
            return false;
        } finally {
            closeQuietly(encfis);
            closeQuietly(decfos);
        }

        setProtocolResult("success");

        return true;
    }

    /**
     * Ignores errors raised while closing, so they cannot replace the exception or protocol result
     * already recorded.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isOwner() {
        return owner;
    }

    /**
     * Set as soon as call() starts, even when validation fails; the file exists only after a
     * successful step 4.
     */
    public File getDecryptedFile() {
        return decryptedFile;
    }
}
