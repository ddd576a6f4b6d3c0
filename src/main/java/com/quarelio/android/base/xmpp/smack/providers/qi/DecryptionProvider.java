/*
 * Gets a decryption key from a server over XMPP and uses it with AES to decrypt either a Base64
 * message or a ".qi" file. obtainKey and decryptFile store the connection, the caller's handler
 * and the keyuid in fields. They then send a DECR request through a QiIQListener whose replies
 * arrive in decryptionCallbackHandler. That callback reads the same fields, so an instance serves
 * one flow at a time, and a second call before the reply overwrites them. In a file flow, keyuid
 * is the Sha1Util hash of the encrypted file, and the file is decrypted when the key arrives.
 * decryptMessage works alone on a key the caller already holds.
 */
package com.quarelio.android.base.xmpp.smack.providers.qi;

import android.util.Base64;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class DecryptionProvider {
    /**
     * Named after the runtime class's simple name, so a subclass logs under its own name.
     */
    protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());

    /**
     * Keys and values of the maps passed to the handler: RESULT paired with DECR_COMPLETE marks
     * success, and ERROR carries a failure message.
     */
    private static final String RESULT = "RESULT";
    private static final String ERROR = "ERROR";
    private static final String DECR_COMPLETE = "DECR COMPLETE";
    private static final String FILE = "FILE";
    private static final String KEYUID = "KEYUID";
    private static final String KEYSTRING = "KEYSTRING";

    /**
     * Per-flow state, set by obtainKey or decryptFile and read by decryptionCallbackHandler when
     * the reply arrives.
     */
    private Consumer<Map<String, Object>> handler;
    private String keyuid;
    /**
     * encryptedFilePath and decryptedDirectory are both non-null only during a decryptFile flow,
     * and the callback uses that to decide whether to decrypt a file.
     */
    private String encryptedFilePath;
    private String decryptedDirectory;
    private File decryptedFile;
    private QiIQListener qiiqListener;
    private XMPPConnection connection;

    /**
     * Requests the key for an existing keyuid with no file involved. The two path fields are
     * nulled so the callback only returns the key. The method returns once the request is sent,
     * and the reply reaches handler later.
     */
    public void obtainKey(XMPPConnection xmppConnection, String userJID, String userBearerJWT,
                          String cryptoProvider, String customerMetaData,
                          String keyuid, Consumer<Map<String, Object>> handler) throws SmackException {

        logger.info("userJid: " + userJID);
        this.connection = xmppConnection;
        this.handler = handler;
        this.keyuid = keyuid;
        this.encryptedFilePath = null;
        this.decryptedDirectory = null;
        final Map<String, Object> obtainKeyParams = new HashMap<>();
        obtainKeyParams.put("keyuid", keyuid);
        obtainKeyParams.put("createCrypto", cryptoProvider);
        obtainKeyParams.put("metaData", customerMetaData);


        // A new listener for each request; the lambda routes every reply map into
        // decryptionCallbackHandler, which removes this listener when it is done.
        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), xmppConnection);
        qiiqListener.addHandler(result -> decryptionCallbackHandler((Map<String, Object>) result));


        final IQ startQiIQDecryptRequest = qiiqListener.startRequest(Flow.DECR, obtainKeyParams, userJID, userBearerJWT);

        // Registered before sendStanza so a fast reply cannot be missed. The filter matches the
        // request's stanza id, so only replies to this request reach the listener.
        xmppConnection.addSyncStanzaListener(qiiqListener, new QiIQFilter(startQiIQDecryptRequest.getStanzaId()));



        try {
            xmppConnection.sendStanza(startQiIQDecryptRequest);
        } catch (InterruptedException ie) {
            logger.info(ie.getMessage());
            xmppConnection.removeSyncStanzaListener(qiiqListener);
            throw new SmackException(ie.getMessage(),ie);
        } catch (SmackException e) {
            xmppConnection.removeSyncStanzaListener(qiiqListener);
            throw e;
        }

    }

    /**
     * Base64-decodes encryptedMessage, AES-decrypts it with key and returns the plaintext read as
     * UTF-8. Any exception from setting up AES becomes an IllegalArgumentException. null is
     * returned only if UTF-8 is unsupported.
     */
    public String decryptMessage(byte[] key, String encryptedMessage) {
        String result = null;

        final SecretKeySpec spec = new SecretKeySpec(key, "AES");

        AES decryptor = null;
        try {
            decryptor = new AES(spec);
        } catch (Exception e) {
            logger.finer("Exception while initializing decryptor " + e);
            throw new IllegalArgumentException("Exception while initializing decryptor", e);
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(encryptedMessage, Base64.NO_WRAP));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();


        // The timing is used only for the log line below.
        final long st = System.nanoTime();
        decryptor.decrypt(bais, baos);
        final long timetaken = System.nanoTime() - st;

        logger.info("Time taken for decryption = " + timetaken + " ns");
        byte[] bytes = baos.toByteArray();
        try {
            result = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Creates the output directory, including parents, before anything else; the mkdirs result is
     * not checked. The keyuid sent to the server is derived from the encrypted file, so the file
     * must be byte-identical to the one produced at encryption time.
     */
    public void decryptFile(XMPPConnection xmppConnection,  String userJID, String userBearerJWT,
                            String cryptoProvider, String customerMetaData,
                            String filePath, String outputDirPath,
                            Consumer<Map<String, Object>> handler) throws SmackException {

        logger.info("userJid: " + userJID);
        this.connection = xmppConnection;
        this.handler = handler;
        this.encryptedFilePath = filePath;
        this.decryptedDirectory = outputDirPath;

        final File inputFile = new File(encryptedFilePath);
        new File(decryptedDirectory).mkdirs();

        String userKeyUID = null;
        try {
            // The hash is taken over the .qi bytes as they are on disk, which matches how
            // EncryptionProvider.encryptFile derives its keyuid from its own encrypted output.
            final String userKeyUIDaux = Sha1Util.hash_file_output160_b16(inputFile);

            // These codes come back in place of a hash and are treated as failure. The
            // SmackException is not caught below, so it reaches the caller. On
            // NoSuchAlgorithmException or IOException, a SmackException is thrown as well.
            if (null != userKeyUIDaux && userKeyUIDaux.equals("ERIE9002"))
                throw new SmackException(String.format("Failed to compute file hash: %s", userKeyUIDaux));

            if (null != userKeyUIDaux && userKeyUIDaux.equals("ERHE9001"))
                throw new SmackException(String.format("Failed to compute file hash: %s", userKeyUIDaux));

            if (null != userKeyUIDaux && userKeyUIDaux.equals("ERHE9002"))
                throw new SmackException(String.format("Failed to compute file hash: %s", userKeyUIDaux));

            userKeyUID = userKeyUIDaux;
        } catch (NoSuchAlgorithmException|IOException e) {
            e.printStackTrace();
            throw new SmackException("Failed to compute file hash", e);
        }

        this.keyuid = userKeyUID;

        logger.info("keyuid: " + keyuid);

        // No file data goes into the request; only keyuid, crypto provider and metadata are sent.
        final Map<String, Object> encryptionParams = new HashMap<>();
        encryptionParams.put("keyuid", keyuid);
        encryptionParams.put("createCrypto", cryptoProvider);
        encryptionParams.put("metaData", customerMetaData);


        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), xmppConnection);
        qiiqListener.addHandler(result -> decryptionCallbackHandler((Map<String, Object>) result));


        final IQ startQiIQDecryptRequest = qiiqListener.startRequest(Flow.DECR, encryptionParams, userJID, userBearerJWT);

        xmppConnection.addSyncStanzaListener(qiiqListener, new QiIQFilter(startQiIQDecryptRequest.getStanzaId()));

        try {
            xmppConnection.sendStanza(startQiIQDecryptRequest);
        } catch (InterruptedException ie) {
            logger.info(ie.getMessage());
            xmppConnection.removeSyncStanzaListener(qiiqListener);
            throw new SmackException(ie.getMessage(),ie);
        } catch (SmackException e) {
            xmppConnection.removeSyncStanzaListener(qiiqListener);
            throw e;
        }
    }

    /**
     * Dispatches on the reply map. An ERROR map is forwarded unchanged, and a DECR_COMPLETE result
     * is only logged. An "encryptkey" entry yields the key, plus the decrypted file in a file
     * flow. Handler exceptions are caught so that every branch reaches the listener removal.
     */
    @SuppressWarnings({"unchecked"})
    final void decryptionCallbackHandler(final Map<String, Object> result) {

        if (result.containsKey(ERROR)) {
            logger.info("Decryption failed");
            // call concerned activity's handler to handle the error
            try {
                handler.accept(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (result.containsKey(RESULT) && ((String) result.get(RESULT)).equalsIgnoreCase(DECR_COMPLETE)) {
            // The handler is not called here; key and file results go out only from the encryptkey
            // branch.
            logger.info("Decryption completed");
            // remove listener when got result for the flow
        } else if (result.containsKey("encryptkey")) {
            logger.info("Handling decryption output");
            // The key arrives as raw bytes and is handed to the handler unchanged under KEYSTRING.
            byte[] userKey = (byte[]) result.get("encryptkey");
            final Map<String, Object> decryptionResultParams = new HashMap<>();
            decryptionResultParams.put(RESULT, DECR_COMPLETE);
            decryptionResultParams.put(KEYUID, keyuid);
            decryptionResultParams.put(KEYSTRING, userKey);

            // Both paths are null after obtainKey, so only a decryptFile flow decrypts a file
            // here.
            if(null != encryptedFilePath && null != decryptedDirectory) {
                File decryptedFileAux = null;
                try {
                    decryptedFileAux = decryptFileBytes(userKey, encryptedFilePath, decryptedDirectory);
                }catch(SmackException se ){
                    Map<String, Object> decryptionError = new HashMap<>();
                    decryptionError.put(ERROR,se.getMessage());
                    try {
                        handler.accept(decryptionError);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.encryptedFilePath = null;
                    this.decryptedDirectory = null;
                    connection.removeSyncStanzaListener(qiiqListener);
                    return;
                }

                QuareLioFile quareLioFile = new QuareLioFile();
                quareLioFile.setEncryptedFile(decryptedFileAux);
                quareLioFile.setKeyUid(keyuid);

                decryptionResultParams.put(FILE, quareLioFile);
                // Cleared once used, returning the instance to the key-only state.
                this.encryptedFilePath = null;
                this.decryptedDirectory = null;
            }

            try {
                handler.accept(decryptionResultParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("Unknown output");
        }

        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }

    /**
     * Writes the plaintext into outputDirPath under the input name minus ".qi", overwriting any
     * existing file; for example, "/in/photo.jpg.qi" becomes "<outputDirPath>/photo.jpg". On
     * success the encrypted input is securely deleted. On an IOException or IllegalStateException
     * the partial output is deleted instead.
     */
    private File decryptFileBytes(byte[] keyBytes, String filePath, String outputDirPath) throws SmackException {
        final SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
        AES decryptor = null;
        try {
            decryptor = new AES(spec);
        } catch (Exception e) {
            logger.info("Exception while initializing decryptor" + e);
            throw new SmackException("Exception while initializing decryptor",e);
        }
        final File inputFile = new File(filePath);
        final String iFName = inputFile.getName();
        // Checked before any stream is opened, so a wrongly named input leaves no output file
        // behind.
        if(!iFName.endsWith(".qi")) {throw new SmackException("The file name does not not end with .qi");}

        // 3 is the length of ".qi".
        final String fullFileName = iFName.substring(0, iFName.length() - 3);
        File file = new File(outputDirPath);
        String outputFile = file.getAbsolutePath() + File.separator+ fullFileName;
        final File outFile = new File(outputFile);
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(inputFile);
            fos = new FileOutputStream(outFile);

            final long st = System.nanoTime();
            decryptor.decrypt(fis, fos);
            final long timetaken = System.nanoTime() - st;

            long fileLength =  new File(outputFile).length();
            // Integer division, so a 1536-byte file logs as 1 kb and anything under 1024 bytes
            // logs as 0.
            fileLength /= 1024;
            logger.info("Time taken for decryption of " + fileLength + " kb file = " + timetaken + " ns");

            // clean up and close files
            fis.close();
            fos.close();
            logger.info("Decryption Successful");
            // delete the original file
            final boolean delete = SecureDelete.secureDelete(inputFile);
            if (!delete)
                logger.info("Could not delete file : " + inputFile.getName());
        } catch (IOException | IllegalStateException e) {
            logger.info("Decryption failed : " + e);
            // delete the partially written output file
            final boolean delete = SecureDelete.secureDelete(outFile);
            if (!delete) {logger.info("Could not delete file : " + outFile.getName());}
            decryptedFile = null;
            throw new SmackException("Decryption failed", e);
        } finally {
            // Covers the exception path; on success the streams are already closed, and closing
            // them again has no effect.
            try {
                if (fis != null)
                    fis.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                logger.info("Could not close file " + e);
            }
        }

        return outFile;
    }
}
