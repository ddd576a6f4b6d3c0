/*
 * Runs two blocking request/reply exchanges over an XMPP connection, key generation and file
 * encryption, and turns the asynchronous reply into a returned string. Each call builds a token
 * JSON from the crypto directory files and a metadata JSON of device details plus the guid. It
 * looks up the plugin JID, hands both payloads to an EncryptionProvider with a callback, and waits
 * on encryptionLock until encryptionCallbackHandler sets callbackReceived or the connection's
 * reply timeout passes. The handler records an error pair, or success with the key in the shared
 * Session and any encrypted file path, and the waiting call maps those instance fields to its
 * result. encryptMessage is separate and only prefixes the provider's output.
 */
package com.quarelio.android.base.xmpp.smack.protocols;

import android.content.Context;

import com.quarelio.android.base.common.utils.FileUtil;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.model.Session;
import com.quarelio.android.base.xmpp.smack.models.QuareLioFile;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.providers.qi.EncryptionProvider;
import com.quarelio.android.base.xmpp.smack.utils.AES;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

public class Encryption {

    /**
     * Keys the handler looks up in the provider's reply map, plus the RESULT text that marks
     * completion.
     */
    private static final String FILE = "FILE";
    private static final String RESULT = "RESULT";
    private static final String KEYUID = "KEYUID";
    private static final String KEYSTRING = "KEYSTRING";
    private static final String ERROR = "ERROR";
    private static final String ENCR_COMPLETE = "ENCR COMPLETE";
    /**
     * Leading text that encryptMessage puts before the JID.
     */
    private static final String CONTENT_TYPE = "100";
    /**
     * Monitor shared by the waiting call and encryptionCallbackHandler; callbackReceived is
     * written only while holding it, and the handler's notify wakes the waiter.
     */
    private final Object encryptionLock = new Object();
    /**
     * errorCode and stackTrace are set together by setError, and getError reports an error only
     * when both are non-null.
     */
    private String errorCode;
    private String stackTrace;
    private String guid, password;
    private Device device;
    private String sessionId;
    private Map<String, String> message;
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    /**
     * Reset to "fail" before each request and set to "success" only by the handler's completion
     * branch, so a timeout or error leaves "fail".
     */
    private String encryptionCompleted = "fail";
    private boolean callbackReceived;

    /**
     * Returns "success" when the callback reports completion, "code-detail" when it reports an
     * error, and "fail" on timeout or an unrecognised reply. It returns a fixed message instead
     * when reading the user throws or the wait is interrupted, and returns the message of any
     * SmackException the provider raises.
     */
    public String generateKey(XMPPConnection connection, String password, String guid, Context context) {

        this.guid = guid;
        this.password = password;

        device = Device.getInstance(context);

        EncryptionProvider encryptionProvider = new EncryptionProvider();
        // Null when the crypto directory lacks the files, and also null if decrypting them failed.
        String authenticationTokensJSON = generateEncryptoJson(context);
        String metaDataJSON = generateMetaDataJson(context);

        String quareLioServer = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();

        EntityFullJid jid = null;
        // A NullPointerException while reading the user is taken to mean no connected user and
        // becomes a returned message instead of propagating.
        try {
            jid = connection.getUser();
        } catch (NullPointerException exception) {
            return "User Jid is null as the user is not connected";
        }
        logger.info("Valid Jid for an active user " + connection.getUser());
        // getUser can also return null without throwing; the null JID is then passed on to the
        // provider as is.
        String fullJid = jid != null ? jid.toString() : null;


        /* Generate Key */
        logger.info("Generating Encryption Key");
        try {
            synchronized (encryptionLock) {
                // Clears outcome fields left by an earlier call before the request goes out, since
                // getError and getEncryptionCompleted would otherwise report them.
                callbackReceived = false;
                setEncryptionCompleted("fail");
                setError(null, null);
                encryptionProvider.generateKey(connection, fullJid, quareLioServer, authenticationTokensJSON, metaDataJSON, o -> encryptionCallbackHandler((Map<String, Object>) o));
                try {
                    // The deadline is fixed once, so a spurious wake-up resumes waiting only for
                    // what is left; with a 5000 ms timeout and a wake-up after 1200 ms, the next
                    // wait is about 3800 ms.
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!callbackReceived) {
                        long remaining = deadline - System.currentTimeMillis();
                        // Leaving at zero also keeps wait from being called with 0, which would
                        // wait with no limit.
                        if (remaining <= 0) {
                            break;
                        }
                        encryptionLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    logger.info("Exception occured at thread interrupt");
                    // Restores the interrupt flag that wait cleared, so callers further up can
                    // still see it.
                    Thread.currentThread().interrupt();
                    return "Thread interrupted while waiting for encryption result";
                }
            }
            // A timeout leaves "fail" with no error, and the call returns "fail"; only an ERROR
            // reply produces the code-detail string.
            if (!getEncryptionCompleted().equals("success")){
                String[] error = getError();
                if (error != null) {
                    try {
                        // The error pair is wrapped and unwrapped to build the text; for code "E1"
                        // and detail "bad token", the result is "E1-java.lang.Throwable: bad
                        // token".
                        throw new SmackException(error[0], new Throwable(error[1]));
                    } catch (SmackException exception) {
                        String message = exception.getMessage();
                        String stackTrace = exception.getCause().toString();
                        return message + "-" + stackTrace;
                    }
                } else {
                    return getEncryptionCompleted();
                }
            } else {
                return getEncryptionCompleted();
            }

        } catch (SmackException e) {
            return e.getMessage();
        }
    }

    /**
     * Same exchange as generateKey, but the provider is asked to encrypt the file at path with the
     * given type. On success the encrypted file's absolute path is left in
     * getTextOutputCallbackMessage under EncryptedFilePath.
     */
    public String encryptFile(XMPPConnection connection, String password, String guid, String path, String type, Context context) {

        this.guid = guid;
        this.password = password;

        EncryptionProvider encryptionProvider = new EncryptionProvider();
        String authenticationTokensJSON = generateEncryptoJson(context);
        String metaDataJSON = generateMetaDataJson(context);

        String quareLioServer = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();

        EntityFullJid jid = null;
        try {
            jid = connection.getUser();
        } catch (NullPointerException exception) {
            return "User Jid is null as the user is not connected";
        }
        logger.info("Valid Jid for an active user " + connection.getUser());
        String fullJid = jid != null ? jid.toString() : null;


        /* Encrypt file */
        logger.info("Encrypting File");
        try {
            synchronized (encryptionLock) {
                callbackReceived = false;
                setEncryptionCompleted("fail");
                setError(null, null);
                encryptionProvider.encryptFile(connection, fullJid, quareLioServer, authenticationTokensJSON, metaDataJSON, path, type, o -> encryptionCallbackHandler((Map<String, Object>) o));
                try {
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!callbackReceived) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                        encryptionLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    logger.info("Exception occured at thread interrupt");
                    Thread.currentThread().interrupt();
                    return "Thread interrupted while waiting for encryption result";
                }
            }
            if (!getEncryptionCompleted().equals("success")){
                String[] error = getError();
                if (error != null) {
                    try {
                        throw new SmackException(error[0], new Throwable(error[1]));
                    } catch (SmackException exception) {
                        String message = exception.getMessage();
                        String stackTrace = exception.getCause().toString();
                        return message + "-" + stackTrace;
                    }
                } else {
                    return getEncryptionCompleted();
                }
            } else {
                return getEncryptionCompleted();
            }

        } catch (SmackException e) {
            return e.getMessage();
        }
    }

    /**
     * Builds a new pair on each call. The handler stores "" as the detail when a reply has no
     * separator, so such errors still count as errors here.
     */
    public String[] getError() {
        if (this.errorCode != null && this.stackTrace != null) {
            return new String[]{this.errorCode, this.stackTrace};
        }
        /* Return null (no error) */
        return null;
    }

    public String getEncryptionCompleted() {
        return encryptionCompleted;
    }

    public void setEncryptionCompleted(String completed) {
        this.encryptionCompleted = completed;
    }

    /**
     * Refreshes the cached device details when they have changed, then serializes four of them
     * followed by guid. Callers must assign guid first, which both public methods do at their
     * start.
     */
    private String generateMetaDataJson(Context context) {
        device = Device.getInstance(context);

        /* Update our cache if the device info has changed. */
        if (device.hasDeviceInformationChanged(context)) {
            device.cacheDeviceInformation(context);
        }

        /* Add the actual guid to the meta data array */
        String[] metaDataStrings = new String[]{

                /* Device details */
                device.getDeviceInformation(Device.DeviceInformation.DEVICE_NAME),
                device.getDeviceInformation(Device.DeviceInformation.OS_ARCHITECTURE),
                device.getDeviceInformation(Device.DeviceInformation.OS_NAME),
                device.getDeviceInformation(Device.DeviceInformation.OS_VERSION),
                this.guid

        };
        return new Utils().getJson(metaDataStrings);
    }

    /**
     * Returns null when the crypto files are absent; otherwise returns the JSON of the six token
     * strings.
     */
    private String generateEncryptoJson(Context context) {
        String authTokens = null;
        // Check whether the crypto directory has the crypto files.
        Boolean bool = CryptoFile.isCryptoPresent(new SystemProperties().getCryptoDirPath(context));
        if (bool == true) {
            String[] authenticationTokens = getGsonEncryptoStringArray(context);
            authTokens = new Utils().getJson(authenticationTokens);
            System.out.println("The value of the encrypto json generated and sent fromt he client");
        }
        return authTokens;
    }

    /**
     * Reads b, d and e as raw bytes and decrypts a, f and c with one AES instance keyed by the
     * password. It returns six strings in the order b, a, f, c, d, e, or null if any read or
     * decryption throws.
     */
    private String[] getGsonEncryptoStringArray(Context context) {
        String[] cryptoAuthenticationTokensDecrypted = null;

        SystemProperties systemProperties = new SystemProperties();
        try {
            byte[] b = FileUtil.readFromFile(systemProperties.getCryptoDirPath(context) + File.separator + "b.txt");
            byte[] d = FileUtil.readFromFile(systemProperties.getCryptoDirPath(context) + File.separator + "d.txt");
            byte[] e = FileUtil.readFromFile(systemProperties.getCryptoDirPath(context) + File.separator + "e.txt");

            if (this.password.isEmpty()) {
                password = "";
            }

            AES aesEncryptionObj = new AES(true, this.password);

            /*
             *  a.txt - decrypt & value
             */

            FileInputStream aFileInputStream = new FileInputStream(new File(systemProperties.getCryptoDirPath(context)
                    + File.separator
                    + "a.txt").getPath());

            // a.txt output stream
            ByteArrayOutputStream aByteOutputStream = new ByteArrayOutputStream();

            // Decrypt a.txt
            try {
                // Each input stream is closed in finally, so a failed decryption does not leave
                // the file open before the outer catch runs.
                aesEncryptionObj.decrypt(aFileInputStream, aByteOutputStream);
            } finally {
                aFileInputStream.close();
            }

            // a.txt plain text value
            String aPlainText = new String(aByteOutputStream.toByteArray());

            // A short value means the password was wrong; pad it
            String authIdValue = null;
            // A short plaintext is padded to 48 characters by Data.pad rather than rejected, so
            // the request is still sent and, as the log notes, authentication fails. A longer
            // plaintext is cut to its first 48 characters.
            if(aPlainText.length() >= 48 ){
                authIdValue = aPlainText.substring(0, 48);
            }
            else{
                authIdValue = Data.pad(aPlainText, 48);
                logger.info("Incorrect password. Authentication will fail.");
            }

            /*
             *  f.txt - decrypt & value
             */

            FileInputStream fFileInputStream = new FileInputStream(new File(systemProperties.getCryptoDirPath(context)
                    + File.separator
                    + "f.txt").getPath());

            // f.txt output stream
            ByteArrayOutputStream fByteOutputStream = new ByteArrayOutputStream();

            // Decrypt f.txt
            try {
                aesEncryptionObj.decrypt(fFileInputStream, fByteOutputStream);
            } finally {
                fFileInputStream.close();
            }

            // f.txt plain text value
            String fPlainText = new String(fByteOutputStream.toByteArray());

            String fPlainTextValue = null;
            // The f and c values follow the same rule with length 32.
            if(fPlainText.length() >= 32 ){
                fPlainTextValue = fPlainText.substring(0, 32);
            }
            else{
                logger.info("Incorrect password. Authentication will fail.");
                fPlainTextValue = Data.pad(fPlainText, 32);
            }

            /*
             *  c.txt - decrypt & value
             */

            FileInputStream cFileInputStream = new FileInputStream(new File(systemProperties.getCryptoDirPath(context)
                    + File.separator
                    + "c.txt").getPath());

            // c.txt output stream
            ByteArrayOutputStream cByteOutputStream = new ByteArrayOutputStream();

            // Decrypt c.txt
            try {
                aesEncryptionObj.decrypt(cFileInputStream, cByteOutputStream);
            } finally {
                cFileInputStream.close();
            }

            // c.txt plain text value
            String cPlainText = new String(cByteOutputStream.toByteArray());

            String cPlainTextValue = null;
            if(cPlainText.length() >= 32 ){
                cPlainTextValue = cPlainText.substring(0, 32);
            }
            else{
                logger.info("Incorrect password. Authentication will fail.");
                cPlainTextValue = Data.pad(cPlainText, 32);
            }

            // The provider receives the tokens in this order: b, a, f, c, d, e.
            cryptoAuthenticationTokensDecrypted = new String[]{
                    new String(b),
                    authIdValue,
                    fPlainTextValue,
                    cPlainTextValue,
                    new String(d),
                    new String(e)
            };
        } catch (Exception e) {
            // A failure is only printed and is not passed to setError, so the caller gets null
            // tokens and still sends the request.
            e.printStackTrace();
        }
        return cryptoAuthenticationTokensDecrypted;
    }

    public void setError(String errorCode, String stackTrace){
        this.errorCode = errorCode;
        this.stackTrace = stackTrace;
    }

    public void setSessionId(String sessionId){
        this.sessionId = sessionId;
    }

    public String getSessionId(){
        return sessionId;
    }

    public void setTextOutputCallbackMessage(Map<String, String> message){
        this.message = message;
    }

    public Map<String, String> getTextOutputCallbackMessage() { return message; }

    /**
     * Invoked through the provider's callback. An ERROR reply is split at the first " - ", so "E1
     * - bad token - retry" gives "E1" and "bad token - retry", and "E1" alone gives "E1" and "".
     * An "ENCR COMPLETE" RESULT in any letter case stores the key and marks success. Any other
     * reply is only logged and wakes no one, so the caller waits until its timeout.
     */
    final void encryptionCallbackHandler(Map<String, Object> dataMap) {
        if (dataMap.containsKey(ERROR)) {
            logger.info("Encryption failed");
            String error = (String) dataMap.get(ERROR);
            // The limit of 2 keeps any later " - " inside the detail.
            String[] errorString = error.split(" - ", 2);
            setError(errorString[0], errorString.length > 1 ? errorString[1] : "");
            synchronized (encryptionLock) {
                callbackReceived = true;
                encryptionLock.notify();
            }
        } else if (dataMap.containsKey(RESULT) && ((String) dataMap.get(RESULT)).equalsIgnoreCase(ENCR_COMPLETE)) {
            logger.info("Encryption completed");

            String keyUid = (String) dataMap.get(KEYUID);
            byte[] keyString = (byte[]) dataMap.get(KEYSTRING);

            // The key uid doubles as the session id and as the key under which Session stores the
            // key bytes.
            setSessionId(keyUid);
            Session session = Session.getInstance();
            session.setkeyMap(keyUid, keyString);

            // Success
            String success = String.format("ENCR COMPLETE, keyuid: %s, keyString: %s", keyUid, keyString);
            Map<String, String> map = new HashMap<String, String>();
            String filePathString = null;
            // EncryptedFilePath is added only when the reply carries a FILE entry; otherwise an
            // empty map is stored.
            if (dataMap.get(FILE) != null) {
                QuareLioFile afile = (QuareLioFile) dataMap.get(FILE);
                File file = afile.getEncryptedFile();
                filePathString = file.getAbsolutePath();
                map.put("EncryptedFilePath", filePathString);
            }

            setTextOutputCallbackMessage(map);
            // Success is recorded before the lock is taken, so the woken caller, which reacquires
            // the same monitor, sees it.
            setEncryptionCompleted("success");
            synchronized (encryptionLock) {
                callbackReceived = true;
                encryptionLock.notify();
            }
        }
        else {
            logger.info("Unknown output");
        }
    }

    /**
     * Joins the three parts with no separators; for JID "a@b/c" and provider output "X", the
     * result is CONTENT_TYPE followed by "a@b/cX".
     */
    public String encryptMessage(String fullJid, byte[] messageContent, String messageType) {
        String encryptMessage = new EncryptionProvider().encryptMessage(messageContent, messageType);
        return CONTENT_TYPE + fullJid + encryptMessage;
    }
}
