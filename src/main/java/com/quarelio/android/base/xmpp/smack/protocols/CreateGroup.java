/*
 * Builds two JSON payloads, one from files in the crypto directory and one from device
 * information, then sends a create-group request through CreateGroupProvider and turns the
 * asynchronous reply into a string for a blocking caller. createGroup must set guid and password
 * before it builds the payloads, because the JSON builders read those fields. The provider
 * callback passes each reply map to createGroupCallbackHandler. That handler and the waiting
 * caller share createGroupReplied, the error fields, the output message and createGroupCompleted,
 * and they hand off through createGroupLock.
 */
package com.quarelio.android.base.xmpp.smack.protocols;

import android.content.Context;

import com.annimon.stream.Stream;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.providers.qi.CreateGroupProvider;
import com.quarelio.android.base.xmpp.smack.utils.AES;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

/**
 * Sends a create-group request through CreateGroupProvider and blocks the calling thread until the
 * provider callback reports either an error or the completion result, or the connection's reply
 * timeout passes. The outcome is read back
 * from the createGroupCompleted string, which starts as "fail".
 */
public class CreateGroup {
    /**
     * Keys looked up in the reply map that the provider callback delivers.
     */
    protected static final String RESULT = "RESULT";
    protected static final String ERROR = "ERROR";
    /**
     * Compared with equalsIgnoreCase, so a reply of "cgrp complete" also ends the wait.
     */
    private static final String CGRP_COMPLETE = "CGRP COMPLETE";

    private String message;
    private String errorCode;
    private String stackTrace;
    /**
     * Monitor for the hand-off. The caller waits on it and the handler notifies it, and both touch
     * createGroupReplied only while holding it.
     */
    private final Object createGroupLock = new Object();
    /**
     * Set to false before the request is sent and to true by the handler on an error or on a
     * completion reply. The wait loop tests it, so a notify that comes before the wait starts is
     * not lost, and a spurious wakeup goes back to waiting.
     */
    private boolean createGroupReplied;
    protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());
    private String guid;
    private String password;
    private Device device;
    /**
     * Set to "success" only in the handler's output branch, when the reply map has a
     * "groupauthcode" key. Otherwise it keeps its earlier value.
     */
    private String createGroupCompleted ="fail";
    private String sessionId;

    /**
     * Returns "Connection lost" when there is no logged-in user, a "code - cause" string when the
     * handler recorded an error, and otherwise createGroupCompleted. autoApprove goes to the
     * provider as 1 or 0.
     */
    public String createGroup(XMPPConnection connection, String password, String groupName, String groupDescription, boolean autoApprove, List<String> memberAuthCodeList, List<Integer> availabilityList, Context context){
        // Must run before generateMetaDataJson, which puts guid in the last slot of the metadata
        // array.
        this.guid = CryptoFile.getGuid(new SystemProperties().getCryptoDirPath(context));
        // Must run before generateEncryptoJson, whose AES decryption uses this password.
        this.password = password;

        device = Device.getInstance(context);
        CreateGroupProvider createGroupProvider = new CreateGroupProvider();
        // This is null when the crypto directory has no crypto files, and the provider gets the
        // null unchanged.
        String encryptoJson = generateEncryptoJson(context);
        String metaDataJson = generateMetaDataJson(context);
        String destinationJid = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();

        EntityFullJid source = connection.getUser();
        // Smack's getUser gives null until the connection has an authenticated user. The code
        // returns early so that source.toString() below is never called on null.
        if(source==null){
            return "Connection lost";
        }

        logger.info("Creating Group");
        try {
            // block the processing in the parent thread (the main caller)
            synchronized (createGroupLock) {
                // Cleared while holding the lock. If the provider runs the callback on this same
                // thread, the reentrant monitor lets the handler set the flag to true, and the
                // loop then skips the wait.
                createGroupReplied = false;
                createGroupProvider.createGroup(connection, source.toString(), destinationJid, encryptoJson,
                        metaDataJson, groupDescription, autoApprove ? 1:0, memberAuthCodeList, availabilityList, result -> {
                            createGroupCallbackHandler((Map<String, Object>) result);
                        });
                try {
                    // An absolute deadline keeps the total wait at the reply timeout. For example,
                    // with 5000 ms, a wakeup after 2000 ms with no reply waits only the 3000 ms
                    // that remain.
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!createGroupReplied) {
                        long remaining = deadline - System.currentTimeMillis();
                        // Breaking at zero also avoids wait(0), which in Java waits with no time
                        // limit.
                        if (remaining <= 0) {
                            break;
                        }
                        createGroupLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller. The code then goes on to read
                    // whatever result has been recorded.
                    Thread.currentThread().interrupt();
                    logger.info("Exception occured at thread interrupt");
                }
            }
            // Reached on a reply or on a timeout. After a timeout with no error recorded, the
            // stored value is returned, which is "fail" on a fresh instance.
            if (!getCreateGroupCompleted().equals("success")) {
               String [] errorMessage = getError();
               if(errorMessage != null){
                   try {
                       // Throwing and catching at once builds the string "code -
                       // java.lang.Throwable: trace". For example, code E7 and trace "denied" give
                       // "E7 - java.lang.Throwable: denied".
                       throw new SmackException(errorMessage[0], new Throwable(errorMessage[1]));

                   } catch (SmackException e) {
                      return e.getMessage() + " - " + e.getCause().toString();
                   }
               } else{
                   return getCreateGroupCompleted();
               }

            }

        } catch (SmackException e) {
            // Any SmackException that the inner catch does not handle ends here, and the method
            // returns its toString() text.
            return e.toString();
        }

        return getCreateGroupCompleted();

    }

    /**
     * Returns null unless both parts are set. The handler always stores a non-null trace (an empty
     * string when the message has no " - "), so any recorded error is reported.
     */
    public String [] getError(){
        String [] message = null;
        if(errorCode != null&&stackTrace != null){
            message =  new String[]{errorCode, stackTrace};
        }
        return message;
    }

    public String getCreateGroupCompleted() {
        return createGroupCompleted;
    }

    public void setCreateGroupCompleted(String createGroupCompleted) {
        this.createGroupCompleted = createGroupCompleted;
    }

    /**
     * Refreshes the cached device information if it has changed, then serialises five strings in
     * this order: device name, OS architecture, OS name, OS version and guid.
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
     * Returns null when CryptoFile.isCryptoPresent reports no crypto files. In that case the AES
     * step never runs.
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
     * Reads b, d and e as raw bytes. It decrypts a, f and c with the password and cuts or pads
     * them to 48, 32 and 32 characters. The result is six strings in the order b, a, f, c, d, e.
     * Any exception is printed and null is returned, which generateEncryptoJson then passes to
     * getJson.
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
            // Decodes with the platform default charset.
            String temp = new String(ops.toByteArray());
            // Text shorter than 48 characters is padded to 48 by Data.pad and logged as a wrong
            // password. For example, 40 decrypted characters become 48, and 60 are cut to the
            // first 48.
            if (temp.length() >= 48)
                a = temp.substring(0, 48);
            else {
                a = Data.pad(temp, 48);
                logger.info("Incorrect password. Authentication will fail.");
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
            if (temp.length() >= 32)
                f = temp.substring(0, 32);
            else {
                logger.info("Incorrect password. Authentication will fail.");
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
                logger.info("Incorrect password. Authentication will fail.");
                c = Data.pad(temp, 32);
            }
            // The position of each value is the contract with the JSON consumer. Reordering this
            // array changes which value each field carries.
            encrypto = new String[]{new String(bcontents), a, f, c, new String(dcontents), new String(econtents)};

        } catch (Exception f1) {
            f1.printStackTrace();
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
     * Handles one reply map in one of three ways. An error map and a completion map each wake the
     * caller. Any other map is turned into a summary message and does not notify.
     */
    final void createGroupCallbackHandler(Map<String, Object> keyValueMap) {

        // Check if result contains error
        if(keyValueMap.containsKey(ERROR)) {
            logger.info("CreateGroup failed");
            String errorMessage = (String) keyValueMap.get(ERROR);
            // The limit of 2 splits only at the first " - ". For example, "E42 - timeout - retry"
            // gives code "E42" and trace "timeout - retry".
            String[] errorData = errorMessage.split(" - ", 2);
            setError(errorData[0], errorData.length > 1 ? errorData[1] : "");
            // The error fields are written before the flag and the notify. The waiter re-acquires
            // the monitor before it reads them, so it sees them.
            synchronized (createGroupLock) {
                createGroupReplied = true;
                createGroupLock.notify();
            }
        } else if(keyValueMap.containsKey(RESULT)
                && ((String) keyValueMap.get(RESULT)).equalsIgnoreCase(CGRP_COMPLETE)) {    // Check for "RESULT" and "CGRP COMPLETE" and wake up the caller
            // This branch only wakes the caller. Whether the result is "success" depends on an
            // earlier output reply having carried groupauthcode.
            logger.info("CreateGroup completed");
            synchronized (createGroupLock) {
                createGroupReplied = true;
                createGroupLock.notify();
            }
        } else {
            // Output branch. It builds the summary text but does not notify, so the caller keeps
            // waiting until a completion or error reply arrives, or the timeout passes.
            String message = "CreateGroup output";
            List<String> result;
            Object groupAuthCode;

            for(String outputKey: keyValueMap.keySet()) {
                if (outputKey.equals("result")) {
                    result = (List<String>) keyValueMap.get(outputKey);
                    // Counts entries equal to "success", ignoring case. Every other entry counts
                    // as an error. For example, ["success","error","SUCCESS"] gives 2 successes
                    // and 1 error.
                    long count = Stream.of(result).filter((String s) ->
                            s.equalsIgnoreCase("success")).count();
                    long missingCount = result.size() - count;
                    message = message +
                            String.format("\nNumber of success: %d, Number of error: %d", count, missingCount);
                } else if (outputKey.equals("groupauthcode")) {
                    groupAuthCode = keyValueMap.get(outputKey);
                    message = message + String.format("\n%s=%s", outputKey, groupAuthCode);
                    // The only place where the outcome becomes "success".
                    setCreateGroupCompleted("success");
                }
            }
            // Stored even when the map has neither key. In that case the message is just
            // "CreateGroup output".
            setOutputMessage(message);
        }
    }

    public void setOutputMessage(String s) {
        this.message = s;
    }

    public String getOutputMessage() {
        return this.message;
    }

    /**
     * Sizes the buffer from file.length() and makes a single read. It returns null on an
     * IOException, including a missing file, or when fewer bytes arrive than the size. An existing
     * empty file gives an empty array, because reading into a zero-length buffer returns 0.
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


}
