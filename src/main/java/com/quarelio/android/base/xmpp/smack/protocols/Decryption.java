/*
 * Asks DecryptionProvider for a key or for a file decryption and turns the asynchronous reply into
 * a string result; it also decrypts message text with a key held in the Session singleton.
 * obtainKey and decryptFile reset the outcome and error fields, store the password and guid for
 * the JSON builders, and send a request whose callback goes to decryptionCallbackHandler. Each
 * then waits on decryptionLock until decryptionReplied is set or the reply timeout passes. On
 * completion the handler stores the key in Session under its key uid and records that uid as
 * sessionId, and decryptMessage looks the key up again by that id.
 */
package com.quarelio.android.base.xmpp.smack.protocols;

import android.content.Context;
import android.util.Base64;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.model.Session;
import com.quarelio.android.base.xmpp.smack.models.QuareLioFile;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.providers.qi.DecryptionProvider;
import com.quarelio.android.base.xmpp.smack.utils.AES;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

/**
 * Obtains a key or decrypts a file through DecryptionProvider, blocking the caller until the
 * callback reports an error or "DECR COMPLETE", or the connection's reply timeout passes.
 * decryptMessage does not wait on the callback.
 */
public class Decryption {
    private static final String RESULT = "RESULT";
    private static final String ERROR = "ERROR";
    /**
     * Keys of a completion reply. FILE holds a QuareLioFile, KEYUID a String and KEYSTRING a byte
     * array.
     */
    private static final String FILE = "FILE";
    private static final String KEYUID = "KEYUID";
    private static final String KEYSTRING = "KEYSTRING";
    private static final int CONTENT_TYPE = 3;
    private static final String DECR_COMPLETE = "DECR COMPLETE";

    private String errorCode;
    private String stackTrace;
    /**
     * Monitor shared by the two waiting methods and the handler. decryptionReplied is read and
     * written only while holding it.
     */
    private final Object decryptionLock = new Object();
    /**
     * Cleared before each request and set by the handler only for an error or a "DECR COMPLETE"
     * reply. Any other reply leaves the caller waiting until the timeout.
     */
    private boolean decryptionReplied;
    protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());
    private String guid;
    private String password;
    private Device device;
    /**
     * Set to "success" only by the handler's completion branch. Both request methods set it back
     * to "fail" first.
     */
    private String decryptionCompleted ="fail";
    private String sessionId;

    /**
     * Returns the "code-cause" text when the handler recorded an error, and otherwise
     * decryptionCompleted, which is "fail" after a timeout. The guid comes from the caller and
     * ends up in the metadata JSON.
     */
    public String obtainKey(XMPPConnection connection, String password, String keyUid, String guid, Context context){
        // Clearing the outcome and the error first means a result from an earlier call on this
        // instance is not reported again.
        setDecryptionCompleted("fail");
        setError(null, null);
        this.password = password;
        // Set before generateMetaDataJson, which reads the field.
        this.guid = guid;
        String encryptoJson = generateEncryptoJson(context);
        String metaDataJson = generateMetaDataJson(context);
        String destinationJid = (XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context)).getPluginJid();

        EntityFullJid source = connection.getUser();
        DecryptionProvider decryptionProvider = new DecryptionProvider();

        logger.info("Generating Decryption Key");
        try {
            // block the processing in the parent thread (the main caller)
            synchronized (decryptionLock) {
                // Set to false while holding the lock before the request goes out. A callback on
                // another thread cannot set it until the wait releases the monitor.
                decryptionReplied = false;
                decryptionProvider.obtainKey(connection, source.toString(), destinationJid, encryptoJson, metaDataJson, keyUid, result -> {
                    decryptionCallbackHandler((Map<String, Object>) result);
                });
                try {
                    // The absolute deadline caps the total wait at the reply timeout across
                    // wakeups, and breaking at zero keeps wait(0) from waiting with no time limit.
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!decryptionReplied) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                        decryptionLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    logger.info("Exception occured at thread interrupt");
                    Thread.currentThread().interrupt();
                }
            }
            if (!getDecryptionCompleted().equals("success")) {
                String[] errorMessage = getError();
                if (errorMessage != null) {
                    try {
                        throw new SmackException(errorMessage[0], new Throwable(errorMessage[1]));
                    } catch (SmackException e) {
                        // Joined with "-" without spaces. For example, code E7 and trace "denied"
                        // give "E7-java.lang.Throwable: denied".
                        return e.getMessage() + "-" + e.getCause().toString();
                    }
                } else {
                    return getDecryptionCompleted();
                }
            }

        } catch (SmackException e) {
            return e.toString();
        }
        return getDecryptionCompleted();
    }

    /**
     * Same reset, wait and result steps as obtainKey. The provider is given the encrypted and
     * decrypted file paths in place of a key uid.
     */
    public String decryptFile(XMPPConnection connection, String password, String guid, String encryptedFilePath,  String decryptedFilePath,Context context){
        setDecryptionCompleted("fail");
        setError(null, null);
        this.password = password;
        this.guid = guid;
        String encryptoJson = generateEncryptoJson(context);
        String metaDataJson = generateMetaDataJson(context);
        String destinationJid = (XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context)).getPluginJid();

        EntityFullJid source = connection.getUser();
        DecryptionProvider decryptionProvider = new DecryptionProvider();

        logger.info("Decrypting File");
        try {
            // block the processing in the parent thread (the main caller)
            synchronized (decryptionLock) {
                decryptionReplied = false;
                decryptionProvider.decryptFile(connection, source.toString(), destinationJid, encryptoJson, metaDataJson, encryptedFilePath, decryptedFilePath, result -> {
                    decryptionCallbackHandler((Map<String, Object>) result);
                });
                try {
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!decryptionReplied) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                        decryptionLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    logger.info("Exception occured at thread interrupt");
                    Thread.currentThread().interrupt();
                }
            }
            if (!getDecryptionCompleted().equals("success")) {
                String[] errorMessage = getError();
                if (errorMessage != null) {
                    try {
                        throw new SmackException(errorMessage[0], new Throwable(errorMessage[1]));
                    } catch (SmackException e) {
                        return e.getMessage() + "-" + e.getCause().toString();
                    }
                } else {
                    return getDecryptionCompleted();
                }
            }

        } catch (SmackException e) {
            return e.toString();
        }
        return getDecryptionCompleted();
    }

    /**
     * Returns the code and trace as a pair only when both are set. The handler always stores a
     * trace, an empty one when the message has no " - ".
     */
    public String [] getError(){
        String [] message = null;
        if(errorCode != null&&stackTrace != null){
            message =  new String[]{errorCode, stackTrace};
        }
        return message;
    }

    public String getDecryptionCompleted() {
        return decryptionCompleted;
    }

    public void setDecryptionCompleted(String decryptionCompleted) {
        this.decryptionCompleted = decryptionCompleted;
    }

    /**
     * Same five-field layout as the key request uses: device name, OS architecture, OS name, OS
     * version, then the guid passed to the calling method.
     */
    private String generateMetaDataJson(Context context){
        device = Device.getInstance(context);
        if(device.hasDeviceInformationChanged(context)){
            device.cacheDeviceInformation(context);
        }
        String [] deviceInformationArray = new String[] { device.getDeviceInformation(Device.DeviceInformation.DEVICE_NAME),
                device.getDeviceInformation(Device.DeviceInformation.OS_ARCHITECTURE),
                device.getDeviceInformation(Device.DeviceInformation.OS_NAME),
                device.getDeviceInformation(Device.DeviceInformation.OS_VERSION), guid};
        Utils utils = new Utils();
        String jsonMetaData = utils.getJson(deviceInformationArray);
        return jsonMetaData;
    }

    /**
     * Returns null when CryptoFile.isCryptoPresent finds no crypto files.
     */
    private String generateEncryptoJson(Context context){
        String [] encryptoStringArray;
        String jsonEncrypto = null;
        if(CryptoFile.isCryptoPresent(new SystemProperties().getCryptoDirPath(context))){
            encryptoStringArray = getGsonEncryptoStringArray(context);
            Utils utils = new Utils();
            jsonEncrypto = utils.getJson(encryptoStringArray);
        }
        return jsonEncrypto;
    }

    /**
     * Builds the same six fields in the same order as CreateGroup: b, a, f, c, d, e. Here any
     * exception is logged and the method returns null.
     */
    private String[] getGsonEncryptoStringArray(Context context) {
        String a = "";
        String c = "";
        String f = "";
        byte[] bcontents;
        byte[] dcontents;
        byte[] econtents;
        String[] encrypto = null;

        try {
            SystemProperties systemProperties = new SystemProperties();
            String b = systemProperties.getCryptoDirPath(context) + File.separator + "b.txt";
            bcontents = readFromFile(b);
            String d = systemProperties.getCryptoDirPath(context) + File.separator + "d.txt";
            dcontents = readFromFile(d);
            String e = systemProperties.getCryptoDirPath(context) + File.separator + "e.txt";
            econtents = readFromFile(e);

            AES aes = new AES(false, password);
            File f1 = new File(systemProperties.getCryptoDirPath(context) + File.separator + "a.txt");
            FileInputStream fin = new FileInputStream(f1.getPath());
            ByteArrayOutputStream ops = new ByteArrayOutputStream();
            try {
                aes.decrypt(fin, ops);
            } finally {
                fin.close();
            }
            String temp = new String(ops.toByteArray());
            // Output shorter than 48 characters is padded by Data.pad and logged as a wrong
            // password. For example, 40 characters become 48, and longer output is cut to the
            // first 48.
            if (temp.length() >= 48)
                a = temp.substring(0, 48);
            else {
                a = Data.pad(temp, 48);
                logger.warning("Incorrect password. Authentication will fail.");
            }

            File f2 = new File(systemProperties.getCryptoDirPath(context) + File.separator + "f.txt");
            fin = new FileInputStream(f2.getPath());
            ops = new ByteArrayOutputStream();
            try {
                aes.decrypt(fin, ops);
            } finally {
                fin.close();
            }
            temp = new String(ops.toByteArray());
            // Cut or padded to exactly 32 characters, with the same wrong-password warning when
            // short.
            if (temp.length() >= 32)
                f = temp.substring(0, 32);
            else {
                logger.warning("Incorrect password. Authentication will fail.");
                f = Data.pad(temp, 32);
            }

            File f3 = new File(systemProperties.getCryptoDirPath(context) + File.separator + "c.txt");
            fin = new FileInputStream(f3.getPath());
            ops = new ByteArrayOutputStream();
            try {
                aes.decrypt(fin, ops);
            } finally {
                fin.close();
            }
            temp = new String(ops.toByteArray());
            if (temp.length() >= 32)
                c = temp.substring(0, 32);
            else {
                logger.warning("Incorrect password. Authentication will fail.");
                c = Data.pad(temp, 32);
            }
            // The order b, a, f, c, d, e fixes which value each JSON field carries.
            encrypto = new String[]{new String(bcontents), a, f, c, new String(dcontents), new String(econtents)};

        } catch (Exception f1) {
            logger.warning("Reading crypto files failed: " + f1);
        }
        return encrypto;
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

    /**
     * Filled by the completion branch with the key uid, the Base64 key, the result text and, if
     * there is one, a file path.
     */
    private Map<String, String> message;

    public void setTextOutputCallbackMessage(Map<String, String> aMessage){
        message = aMessage;
    }
    public Map<String, String> getTextOutputCallbackMessage(){
        return message;
    }

    /**
     * Handles one reply map. An error map and a completion map set the flag and notify. Any other
     * map is only logged, so the caller waits until the timeout.
     */
    final void decryptionCallbackHandler(Map<String, Object> keyValueMap) {

        // Check if result contains error
        if(keyValueMap.containsKey(ERROR)) {
            logger.info("Decryption failed - " + keyValueMap.get(ERROR));
            String errorMessage = (String) keyValueMap.get(ERROR);
            // The limit of 2 splits on the first " - " only, so the trace part may contain further
            // " - "; a message without one is the code, with an empty trace.
            String[] errorData = errorMessage.split(" - ", 2);
            setError(errorData[0], errorData.length > 1 ? errorData[1] : "");
            // The error fields are written before the notify. The waiter reads them only after it
            // re-acquires this monitor, so it sees them.
            synchronized (decryptionLock) {
                decryptionReplied = true;
                decryptionLock.notify();
            }
        } else if(keyValueMap.containsKey(RESULT)
                && ((String) keyValueMap.get(RESULT)).equalsIgnoreCase(DECR_COMPLETE)) {            // Check for "RESULT" and "DECR COMPLETE" and set DecryptionCompleted to success
            logger.info("Decryption completed");
            // These casts assume a completion map always carries a String uid and a byte array
            // key.
            String keyUid = (String) keyValueMap.get(KEYUID);
            byte[] keyString = (byte[]) keyValueMap.get(KEYSTRING);
            QuareLioFile quareLioFile;
            // Without a FILE entry an empty QuareLioFile stands in. filePath is added only when an
            // encrypted file is present.
            if (keyValueMap.get(FILE) !=null){
                quareLioFile = (QuareLioFile) keyValueMap.get(FILE);
            }else{
                quareLioFile = new QuareLioFile();
            }

            // The key uid becomes the session id that decryptMessage later passes to Session.
            setSessionId(keyUid);

            // Stores the raw key bytes in the Session singleton, where decryptMessage later looks
            // them up by this uid.
            Session.getInstance().setkeyMap(keyUid, keyString);
            Map<String, String> messageMap = new HashMap<>();
            // The key name "keuid" is what readers of this map look up.
            messageMap.put("keuid", keyUid);
            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            messageMap.put("keyString", Base64.encodeToString(keyString, Base64.NO_WRAP));
            messageMap.put("result", DECR_COMPLETE);
            if (quareLioFile.getEncryptedFile() != null) {
                messageMap.put("filePath", quareLioFile.getEncryptedFile().getAbsolutePath());
            }

            setTextOutputCallbackMessage(messageMap);
            // Written before the synchronized block. The monitor release after notify makes it
            // visible to the waiter when that thread re-acquires the lock.
            setDecryptionCompleted("success");

            synchronized (decryptionLock) {
                decryptionReplied = true;
                decryptionLock.notify();
            }
        }else{
            logger.info("Unknown output");
        }
    }

    /**
     * Reads the whole file in one call into a buffer of file.length() bytes. It returns null if
     * the read comes up short or throws, including for a missing file, and an empty array for an
     * existing empty file.
     */
    private byte[] readFromFile(String fileName) {
        byte[] contents = null;
        File file = new File(fileName);
        int size = (int) file.length();
        contents = new byte[size];
        try (FileInputStream in = new FileInputStream(fileName)) {
            int bytesRead = in.read(contents);

            if (bytesRead == size)
                return contents;
            else
                return null;
        } catch (IOException e) {
            System.out.println("Reading from file " + fileName + " failed");
            return null;
        }
    }

    /**
     * Does not wait on any callback. It uses the key that an earlier obtainKey or decryptFile
     * stored under this session id.
     */
    public String decryptMessage(String sessionId, String content){
        DecryptionProvider decryptionProvider = new DecryptionProvider();
        // The key is the one obtained or made under this session id (its keyuid).
        String message = decryptionProvider.decryptMessage(Session.getInstance().getKey(sessionId), content);
        return message;
    }

}
