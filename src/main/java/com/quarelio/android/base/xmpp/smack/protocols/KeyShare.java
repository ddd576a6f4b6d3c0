/*
 * Shares a key over XMPP, either with a list of contacts (keyShare) or under a key-share id
 * (groupKeyShare), and blocks the caller until a reply or the connection's reply timeout. Both
 * entry points build the same two JSON payloads: decrypted crypto-directory material keyed by the
 * pass hash, and device metadata plus the guid. They pass keyShareCallbackHandler to
 * KeyShareProvider as the reply callback. The callback sets the success or error status from
 * per-recipient results in a "keyshareresult" entry, stores the other entries as the output map,
 * and wakes the waiter on an error or on the completion result. The status, error and output
 * fields are shared by both entry points.
 */
package com.quarelio.android.base.xmpp.smack.protocols;

import android.content.Context;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.providers.qi.KeyShareProvider;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

public class KeyShare {

    /** Error key is the key for accessing error information through callback. */
    protected static final String ERROR = "ERROR";

    /**
     * Result key is the key for accessing result information through callback (result of protocol
     * steps passed back to the caller but not ERRORs).
     */
    protected static final String RESULT = "RESULT";

    /**
     * Matched case-insensitively against the RESULT value; this value only ends the wait and does
     * not set the status.
     */
    private final static String KSV2_COMPLETE = "KSV2 COMPLETE";

    /**
     * Monitor shared by both entry points, which wait on it, and by the callback, which sets
     * keyShareReplied and notifies while holding it.
     */
    private final Object keyShareLock = new Object();
    /**
     * Guarded by keyShareLock; it distinguishes a real reply from a spurious wake-up in the wait
     * loops.
     */
    private boolean keyShareReplied;
    protected final Logger logger;
    private String errorCode;
    private String stackTrace;
    private String sessionId;
    /**
     * Entries other than "keyshareresult" from the latest intermediate callback map, with values
     * turned into strings.
     */
    private Map<String, String> message;
    /**
     * Holds "fail" at first, "success" or "error" once a keyshareresult entry is processed.
     */
    private String keyShareCompleted;
    private String guid;
    private Device device;
    private String password;
    /**
     * Forwarded to the provider with each request.
     */
    private boolean keyShareIsAttachment;
    /**
     * Set only by keyShare; groupKeyShare creates its own local provider and leaves this field
     * unchanged.
     */
    private KeyShareProvider keyShareProvider;

    public KeyShare() {
        super();
        this.keyShareCompleted = "fail";
        this.logger = Logger.getLogger(getClass().getSimpleName());
    }

    /**
     * Returns "success" only when a keyshareresult entry reported no failures before the wait
     * ended. It returns "code - java.lang.Throwable: detail" after an error reply, and otherwise
     * the current status, "fail" or "error".
     */
    public String keyShare(final XMPPConnection connection, final String passHash, final String guid, final String title, final List<String> contactList, final boolean isAttachment, final Context applicationContext) {
        this.guid = guid;
        this.password = passHash;
        this.keyShareIsAttachment = isAttachment;
        this.device = Device.getInstance(applicationContext);
        keyShareProvider = new KeyShareProvider();

        // newEntry is null when no crypto material is present or when decryption failed.
        String newEntry = generateEncryptoJson(applicationContext);
        String metadata = generateMetaDataJson(applicationContext);
        String generalGroupId = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(applicationContext).getPluginJid();
        EntityFullJid jid = connection.getUser();
        logger.info("Sharing Key");

        try {
            // The flag is reset while the lock is held. The callback needs the same lock, so its
            // notify cannot happen before wait() releases the lock.
            synchronized (keyShareLock) {
                keyShareReplied = false;
                // The provider's result is cast to a Map for the handler; under erasure only the
                // Map type itself is checked here.
                keyShareProvider.shareKey(connection, jid.toString(), generalGroupId, newEntry, metadata, title, contactList, keyShareIsAttachment, result -> this.keyShareCallbackHandler((Map<String, Object>)result));
                try {
                    // With a 5000 ms timeout, a spurious wake at 1500 ms waits 3500 ms more; when
                    // remaining drops to zero the loop ends with no reply.
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!keyShareReplied) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                        keyShareLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    logger.info("Exception occured at thread interrupt");
                    // Restores the interrupt flag and reports whatever status has been recorded.
                    Thread.currentThread().interrupt();
                }
            }
            // keyShareCompleted is set in callback handler from the keyshareresult entry
            if (!getKeyShareCompleted().equals("success")) {
                // An error reply returns the formatted error. Without one, the status may still be
                // "error" from a keyshareresult with failures, or "fail" after a timeout.
                String[] error = getError();
                if (error != null) {
                    try {
                        // The throw and catch only format the text: code "E2" and detail "no key"
                        // return "E2 - java.lang.Throwable: no key".
                        throw new SmackException(error[0], new Throwable(error[1]));
                    } catch (SmackException e) {
                        return e.getMessage() + " - " + e.getCause().toString();
                    }
                }
                else
                    return getKeyShareCompleted();
            } else
                return getKeyShareCompleted();

        } catch (SmackException e) {
            // Reached when the provider call throws a SmackException; its toString is returned.
            return e.toString();
        }
    }

    /**
     * Same blocking flow as keyShare, but it sends a key-share id instead of a contact list and
     * uses a local provider. It does not set the device field up front; generateMetaDataJson does
     * that.
     */
    public String groupKeyShare(final XMPPConnection connection, final String passHash, final String guid, final String title, final String keyShareId, final boolean isAttachment, final Context applicationContext) {
        this.guid = guid;
        this.password = passHash;
        this.keyShareIsAttachment = isAttachment;
        KeyShareProvider keyShareProvider = new KeyShareProvider();

        String newEntry = generateEncryptoJson(applicationContext);
        String metadata = generateMetaDataJson(applicationContext);
        String generalGroupId = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(applicationContext).getPluginJid();
        EntityFullJid jid = connection.getUser();
        logger.info("Group Key Share");

        try {
            synchronized (keyShareLock) {
                keyShareReplied = false;
                keyShareProvider.groupKeyShare(connection, jid.toString(), generalGroupId, newEntry, metadata, title, keyShareId, keyShareIsAttachment, result -> this.keyShareCallbackHandler((Map<String, Object>)result) );
                try {
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!keyShareReplied) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                        keyShareLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    logger.info("Exception occured at thread interrupt");
                    Thread.currentThread().interrupt();
                }
            }
            // keyShareCompleted is set in callback handler from the keyshareresult entry
            if (!getKeyShareCompleted().equals("success")) {
                String[] error = getError();
                if (error != null) {
                    try {
                        throw new SmackException(error[0], new Throwable(error[1]));
                    } catch (SmackException e) {
                        return e.getMessage() + " - " + e.getCause().toString();
                    }
                }
                else
                    return getKeyShareCompleted();
            } else
                return getKeyShareCompleted();

        } catch (SmackException e) {
            return e.toString();
        }
    }

    /**
     * Non-null only when both parts are set; the callback supplies "" as the detail when the error
     * has no separator.
     */
    public String[] getError() {
        if (errorCode != null && stackTrace != null) {
            return new String[]{errorCode, stackTrace};
        } else {
            return null;
        }
    }

    public String getKeyShareCompleted() {
     return keyShareCompleted;
    }

    public void setKeyShareCompleted(String keyShareCompleted) {
        this.keyShareCompleted = keyShareCompleted;
    }

    /**
     * Refreshes the cached device details when Device reports a change, then serialises four
     * device values and the guid in a fixed order.
     */
    private String generateMetaDataJson(Context applicationContext) {
        device = Device.getInstance(applicationContext);
        if(device.hasDeviceInformationChanged(applicationContext)){
            device.cacheDeviceInformation(applicationContext);
        }
        String[] metaDataArray = new String[5];
        metaDataArray[0] = device.getDeviceInformation(Device.DeviceInformation.DEVICE_NAME);
        metaDataArray[1] = device.getDeviceInformation(Device.DeviceInformation.OS_ARCHITECTURE);
        metaDataArray[2] = device.getDeviceInformation(Device.DeviceInformation.OS_NAME);
        metaDataArray[3] = device.getDeviceInformation(Device.DeviceInformation.OS_VERSION);
        metaDataArray[4] = guid;

        String metadata = new Utils().getJson(metaDataArray);
        return metadata;

    }

    /**
     * Returns null when CryptoFile finds no crypto material in the crypto directory.
     */
    private String generateEncryptoJson(Context applicationContext) {

        String jsonString = null;
        SystemProperties systemProperties = new SystemProperties();
        if(CryptoFile.isCryptoPresent(systemProperties.getCryptoDirPath(applicationContext))){
            String[] encrypto = getGsonEncryptoStringArray(applicationContext);
            jsonString = new Utils().getJson(encrypto);
        }
        return jsonString;
    }

    /**
     * Produces the array b, a, f, c, d, e. The b, d and e entries are raw file bytes. The a, f and
     * c entries are decrypted with AesUtil keyed by the pass hash. Any exception, including a null
     * read passed to new String, yields null.
     */
    private String[] getGsonEncryptoStringArray(Context applicationContext) {
        String[] encryptoStringArray = null;
        SystemProperties systemProperties = new SystemProperties();
        try{
            byte[] b = readFromFile(systemProperties.getCryptoDirPath(applicationContext) + File.separator + "b.txt");
            byte[] d = readFromFile(systemProperties.getCryptoDirPath(applicationContext) + File.separator + "d.txt");
            byte[] e = readFromFile(systemProperties.getCryptoDirPath(applicationContext) + File.separator + "e.txt");

            // A single AesUtil instance decrypts all three files.
            AesUtil aesUtil = new AesUtil(false,password);

            // a
            InputStream inputStream = new FileInputStream(new File(systemProperties.getCryptoDirPath(applicationContext) + File.separator + "a.txt").getPath());
            OutputStream outputStream = new ByteArrayOutputStream();
            try {
                aesUtil.decrypt(inputStream, outputStream);
            } finally {
                inputStream.close();
            }
            String a = new String(((ByteArrayOutputStream)outputStream).toByteArray());
            // A decrypted value under 48 chars is padded to 48 with Data.pad and logged as a wrong
            // password; a longer value is cut to 48.
            if(a.length() >= 48){
                a = a.substring(0, 48);
            }else{
                a = Data.pad(a, 48);
                logger.info("Incorrect password. Authentication will fail.");
            }

            // f
            inputStream = new FileInputStream(new File(systemProperties.getCryptoDirPath(applicationContext) + File.separator + "f.txt").getPath());
            outputStream = new ByteArrayOutputStream();
            try {
                aesUtil.decrypt(inputStream, outputStream);
            } finally {
                inputStream.close();
            }
            String f = new String(((ByteArrayOutputStream)outputStream).toByteArray());
            // Same cut-or-pad rule at 32 chars.
            if(f.length() >= 32){
                f = f.substring(0, 32);
            }else{
                logger.info("Incorrect password. Authentication will fail.");
                f = Data.pad(f, 32);
            }

            // c
            inputStream = new FileInputStream(new File(systemProperties.getCryptoDirPath(applicationContext) + File.separator + "c.txt").getPath());
            outputStream = new ByteArrayOutputStream();
            try {
                aesUtil.decrypt(inputStream, outputStream);
            } finally {
                inputStream.close();
            }
            String c = new String(((ByteArrayOutputStream)outputStream).toByteArray());
            // Same rule, 32 chars.
            if(c.length() >= 32){
                c = c.substring(0, 32);
            }else{
                logger.info("Incorrect password. Authentication will fail.");
                c = Data.pad(c, 32);
            }

            encryptoStringArray = new String[]{new String(b), a, f, c, new String(d), new String(e)};
        }catch(Exception e1){
            // The exception is dropped without logging; callers see only the null array.
            encryptoStringArray = null;
        }
        return encryptoStringArray;
    }

    /**
     * Method called to set error in KeyShare class object. It is called in callback handler for the
     * ERROR clause.
     *
     * @param errorCode  Response code representing error
     * @param stackTrace System's stackTrace exposed to client
     */
    public void setError(String errorCode, String stackTrace) {
        this.errorCode = errorCode;
        this.stackTrace = stackTrace;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * An error value is split at the first " - " into code and detail and wakes the waiter. KSV2
     * COMPLETE also wakes it but leaves the status unchanged. Any other map sets the status from
     * its keyshareresult entry and replaces the output map. The status the caller sees therefore
     * comes from the last keyshareresult processed before the wake.
     */
    final void keyShareCallbackHandler(Map<String, Object> map) {

        // If ERROR key is found in map
        if (map.containsKey(ERROR)) {

            logger.info("KeyShare failed");
            // Record the error and release the lock
            String errorx = (String) map.get(ERROR);
            // "E3 - timeout - retry" gives code "E3" and detail "timeout - retry"; with no
            // separator the array has one element.
            String[] arrOfError = errorx.split(" - ", 2);

            setError(arrOfError[0], arrOfError.length > 1 ? arrOfError[1] : "");
            // Unblock the calling thread
            synchronized (keyShareLock) {
                keyShareReplied = true;
                keyShareLock.notify();
            }
        } else {
            // The status stays as the last keyshareresult left it, or "fail" if none arrived.
            if (map.containsKey(RESULT) && ((String) map.get(RESULT)).equalsIgnoreCase(KSV2_COMPLETE)) {
                logger.info("KeyShare completed");
                // Unblock the calling thread
                synchronized (keyShareLock) {
                    keyShareReplied = true;
                    keyShareLock.notify();
                }
            } else {
                String outputMessages = "KeyShare output";
                // Local map that shadows the field; it collects only the entries other than
                // "keyshareresult".
                Map<String, String> message = new HashMap<>();
                for (String key: map.keySet()) {
                    if(key.equals("keyshareresult")){
                        // Maps each recipient to its result string; for example {c1: "success",
                        // c2: "timeout"} counts 1 success and 1 failure, so the status becomes
                        // "error".
                        Map<String, String> result = (Map<String, String>) map.get(key);
                        Predicate<String> isSuccess = x -> x.equalsIgnoreCase("success");
                        // Counts values equal to "success" ignoring case; a null value would throw
                        // NullPointerException inside the predicate.
                        long noOfSuccess = Stream.of(result.values()).filter(isSuccess).count();
                        long noOfFailure = result.size() - noOfSuccess;
                        outputMessages +=  String.format("\nNumber of success: %d, Number of error: %d", noOfSuccess, noOfFailure);
                        // An empty result map gives zero failures and so "success".
                        if(noOfFailure == 0){
                            setKeyShareCompleted("success");
                        }else{
                            setKeyShareCompleted("error");
                        }
                    }else{
                        outputMessages += String.format("\n%s=%s", key, map.get(key));
                        // String.valueOf stores a null value as the text "null".
                        message.put(key, String.valueOf(map.get(key)));
                    }
                }
                // Replaces any earlier output map, so only the latest intermediate map's entries
                // remain.
                setOutputMessage(message);
            }
        }
    }

    public void setOutputMessage(Map<String, String> message){
        this.message = message;
    }

    public Map<String, String> getOutputMessage(){
        return message;
    }

    /**
     * Allocates File.length bytes and does one read. It returns null on an IOException, including
     * a missing file, or when fewer bytes arrive than the length: a 200-byte file read as 128
     * bytes gives null.
     */
    private byte[] readFromFile(String inputFile) {
        File file = new File(inputFile);
        byte[] bytes = new byte[(int) file.length()];
        int bytesRead = 0;
        try (FileInputStream fileInputStream = new FileInputStream(inputFile)) {
            //convert file into array of bytes
            bytesRead = fileInputStream.read(bytes);
        } catch (IOException e) {
            System.out.println("Reading from file " + inputFile + " failed");
            return null;
        }
        if(bytesRead == bytes.length)
            return bytes;
        else
            return null;
    }

}
