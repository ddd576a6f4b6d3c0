/*
 * Encrypts messages and files with AES under a locally generated key and registers that key with a
 * server over XMPP. generateKey and encryptFile create a key and build an ENCR request carrying
 * the key and keyuid. They send it through a QiIQListener whose replies reach
 * encryptionCallbackHandler. The callback reads the handler, key, keyuid and encryptedFile fields
 * set by those methods, so one instance handles one flow at a time. For files, the ciphertext is
 * written to disk and hashed into the keyuid before the request is sent. encryptMessage works
 * alone on a key the caller supplies.
 */
package com.quarelio.android.base.xmpp.smack.providers.qi;

import android.util.Base64;

import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.models.QuareLioFile;
import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQFilter;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQListener;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.utils.AES;
import com.quarelio.android.base.xmpp.smack.utils.SecureDelete;
import com.quarelio.android.base.xmpp.smack.utils.Sha1Util;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class EncryptionProvider {
    protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());

    private static final String RESULT = "RESULT";
    private static final String ERROR = "ERROR";
    private static final String ENCR_COMPLETE = "ENCR COMPLETE";
    private static final String FILE = "FILE";
    private static final String KEYUID = "KEYUID";
    private static final String KEYSTRING = "KEYSTRING";

    /**
     * Per-flow state read by encryptionCallbackHandler when the reply arrives. encryptedFile is
     * set only by encryptFile and is cleared on completion or error.
     */
    private Consumer<Map<String, Object>> handler;
    private String keyuid;
    private byte[] key;
    private File encryptedFile;
    private QiIQListener qiiqListener;
    private XMPPConnection connection;

    /**
     * Creates a key not tied to any file. keyuid is the hash of a random UUID string, so each call
     * yields a fresh id. If hashing throws, the exception is only printed and keyuid keeps its
     * previous value.
     */
    public void generateKey(XMPPConnection xmppConnection, String userJID, String userBearerJWT,
                            String cryptoProvider, String customerMetaData,
                            Consumer<Map<String, Object>> handler) throws SmackException {

        logger.info("userJid: " + userJID);
        this.connection = xmppConnection;
        this.handler = handler;
        // generate key bytes
        key = Data.encryptionKey();

        try {
            keyuid = SHA1.hash_output_b16(UUID.randomUUID().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.info("keyuid: " + keyuid);

        final Map<String, Object> encryptionParams = new HashMap<>();
        encryptionParams.put("keyuid", keyuid);
        // The raw key bytes travel in the request itself, and the callback later returns the same
        // bytes to the handler.
        encryptionParams.put("encryptkey", key);
        encryptionParams.put("createCrypto", cryptoProvider);
        encryptionParams.put("metaData", customerMetaData);


        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), xmppConnection);
        qiiqListener.addHandler(result -> encryptionCallbackHandler((Map<String, Object>) result));


        final IQ startQiIQEncryptRequest = qiiqListener.startRequest(Flow.ENCR, encryptionParams, userJID, userBearerJWT);

        // As in the decryption flow, the listener is added before sending, filtered by stanza id,
        // and removed again if the send fails.
        xmppConnection.addSyncStanzaListener(qiiqListener, new QiIQFilter(startQiIQEncryptRequest.getStanzaId()));


        try {
            xmppConnection.sendStanza(startQiIQEncryptRequest);
        } catch (InterruptedException ie) {
            xmppConnection.removeSyncStanzaListener(qiiqListener);
            logger.info(ie.getMessage());
            throw new SmackException(ie.getMessage(),ie);
        } catch (SmackException se) {
            xmppConnection.removeSyncStanzaListener(qiiqListener);
            throw se;
        }
    }

    /**
     * Encrypts the UTF-8 bytes of plainText and returns the ciphertext as Base64. Every failure is
     * reported by returning the literal string "false" instead of throwing: AES setup, a status
     * other than "success", or an IllegalArgumentException. Callers must therefore compare the
     * result against "false".
     */
    public String encryptMessage(byte[] key, String plainText) {
        try {

            final SecretKeySpec spec = new SecretKeySpec(key, "AES");
            AES encryptor = null;
            ByteArrayInputStream bais = null;
            try {
                encryptor = new AES(spec);
            } catch (Exception e) {
                logger.warning("Exception while initializing encryptor" + e);
                return "false";
            }

            try {
                bais = new ByteArrayInputStream(plainText.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();


            final long st = System.nanoTime();
            // The returned string is the status; the ciphertext is taken from baos below.
            String encrypted = encryptor.encrypt(bais, baos);
            final long timetaken = System.nanoTime() - st;
            logger.finer("Time taken for encryption = " + timetaken + " ns - result = " + encrypted);
            if (!"success".equalsIgnoreCase(encrypted))
                return "false";


            // Base64.DEFAULT wraps long output with line breaks and ends it with a newline.
            encrypted = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            return encrypted;
        } catch (IllegalArgumentException iae) {
            return "false";
        }
    }

    /**
     * Writes "<outputDirPath>/<input name>.qi" (photo.jpg gives photo.jpg.qi). It then sends the
     * key, keyuid, original name and encrypted size in the ENCR request. The output directory must
     * already exist, since it is not created here. A failure after the input is opened deletes the
     * output and throws SmackException, except an interrupted send, which keeps the output.
     */
    public void encryptFile(XMPPConnection xmppConnection,  String userJID, String userBearerJWT,
                            String cryptoProvider, String customerMetaData,
                            String filePath, String outputDirPath,
                            Consumer<Map<String, Object>> handler) throws SmackException {
        logger.info("userJid: " + userJID);
        this.connection = xmppConnection;
        this.handler = handler;
        // generate key bytes
        key = Data.encryptionKey();
        // AES is set up before the input is opened, so a rejected key fails without touching any
        // file.
        final SecretKeySpec spec = new SecretKeySpec(key, "AES");
        AES encryptor = null;
        try {
            encryptor = new AES(spec);
        } catch (Exception e) {
            logger.warning("Exception while initializing encryptor" + e);
            throw new SmackException("Exception while initializing encryptor",e);
        }

        final File inputFile = new File(filePath);

        final RandomAccessFile randomAccessFile;
        try {
            // "r" opens the input read-only. A missing input fails here before any output
            // file is created.
            randomAccessFile = new RandomAccessFile(inputFile, "r");
        } catch (FileNotFoundException fnfe) {
            throw new SmackException(fnfe);
        }

        File dir = new File(outputDirPath);
        final String outputFile = dir.getAbsolutePath() + File.separator+ inputFile.getName() + ".qi";
        final File outFile = new File(outputFile);

        try{
            logger.info("Encrypting file bytes of " + inputFile.getName());
            // This stream shares the RandomAccessFile's descriptor, so closing randomAccessFile in
            // the finally block also releases it.
            FileInputStream fis = new FileInputStream(randomAccessFile.getFD());
            FileOutputStream fos = new FileOutputStream(outFile);

            final long st = System.nanoTime();
            String res = encryptor.encrypt(fis, fos);
            if (!res.equalsIgnoreCase("success"))
                throw new Exception(res);

            final long timetaken = System.nanoTime() - st;

            // Length of the plaintext input, integer-divided to kB for the log only.
            long fileLength =  randomAccessFile.length();
            fileLength /= 1024;
            logger.info("Time taken for encryption of " + fileLength + " kb file = " + timetaken + " ns");

            // Set before hashing so the callback can return the file; the generic catch below
            // resets it if a later step fails.
            encryptedFile = outFile;

            // The hash of the ciphertext, not of the plaintext, becomes keyuid.
            // DecryptionProvider.decryptFile recomputes it from the same .qi file to request the
            // key.
            final String userKeyUID = Sha1Util.hash_file_output160_b16(outFile);
            logger.fine("ChatFragment FileUpload - encryption provider filehash " + userKeyUID);
            if (userKeyUID.equals("ERIE9002"))
                throw new Exception(String.format("Failed to compute file hash: %s", userKeyUID));

            if (userKeyUID.equals("ERHE9001"))
                throw new Exception(String.format("Failed to compute file hash: %s", userKeyUID));

            if (userKeyUID.equals("ERHE9002"))
                throw new Exception(String.format("Failed to compute file hash: %s", userKeyUID));

            keyuid = userKeyUID;

            logger.info("keyuid: " + keyuid);

            final Map<String, Object> encryptionParams = new HashMap<>();
            encryptionParams.put("keyuid", keyuid);
            encryptionParams.put("encryptkey", key);
            encryptionParams.put("createCrypto", cryptoProvider);
            encryptionParams.put("metaData", customerMetaData);

            encryptionParams.put("encryptfilename", inputFile.getName());
            // Size in bytes of the encrypted .qi file, as a decimal string.
            encryptionParams.put("encryptfilesize", Long.toString(outFile.length()));


            qiiqListener = new QiIQListener(new ProtocolOrchestrator(), xmppConnection);
            qiiqListener.addHandler(result -> encryptionCallbackHandler((Map<String, Object>) result));


            final IQ startQiIQEncryptRequest = qiiqListener.startRequest(Flow.ENCR, encryptionParams, userJID, userBearerJWT);

            xmppConnection.addSyncStanzaListener(qiiqListener, new QiIQFilter(startQiIQEncryptRequest.getStanzaId()));

            try {
                xmppConnection.sendStanza(startQiIQEncryptRequest);
            } catch (InterruptedException | SmackException se) {
                xmppConnection.removeSyncStanzaListener(qiiqListener);
                throw se;
            }

        } catch (InterruptedException ie) {
            logger.info(ie.getMessage());
            throw new SmackException(ie.getMessage(),ie);
        } catch (Exception e) {
            logger.info("Encryption failed" + e);
            final boolean delete = SecureDelete.secureDelete(outFile);
            if (!delete)
                logger.info("Could not delete file : " + outFile.getName());
            encryptedFile = null;
            throw new SmackException("Encryption failed", e);
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    logger.info("Could not close file : " + inputFile.getName() + e);
                }
            }
        }

    }

    /**
     * An ERROR map clears encryptedFile and is forwarded. ENCR_COMPLETE returns keyuid and key,
     * plus a QuareLioFile wrapping the .qi file in a file flow. Any other map is only logged.
     * Every branch then removes the listener, so any single reply ends the flow.
     */
    @SuppressWarnings({"unchecked"})
    final void encryptionCallbackHandler(final Map<String, Object> result) {

        if (result.containsKey(ERROR)) {
            logger.info("Encryption failed");
            this.encryptedFile = null;
            // call concerned activity's handler to handle the error
            try {
                handler.accept(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (result.containsKey(RESULT) && ((String) result.get(RESULT)).equalsIgnoreCase(ENCR_COMPLETE)) {
            logger.info("Encryption completed");
            // The key returned is the one this instance generated, not a value read from the
            // reply.
            final Map<String, Object> encryptionResultParams = new HashMap<>();
            encryptionResultParams.put(RESULT, ENCR_COMPLETE);
            encryptionResultParams.put(KEYUID, keyuid);
            encryptionResultParams.put(KEYSTRING, key);

            if(null != encryptedFile) {
                QuareLioFile quareLioFile = new QuareLioFile();
                quareLioFile.setEncryptedFile(encryptedFile);
                quareLioFile.setKeyUid(keyuid);

                encryptionResultParams.put(FILE, quareLioFile);
                // Cleared after use so a later generateKey flow on this instance does not attach a
                // stale file.
                this.encryptedFile = null;
            }

            try {
                handler.accept(encryptionResultParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // remove listener when got result for the flow
        } else {
            logger.info("Unknown output");
        }

        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);

    }
}
