/*
 * Asks a provider to remove the user from a named group over an XMPP connection and turns its
 * asynchronous reply into a string result. leaveGroup builds two payloads through Utils.getJson:
 * one from credential files in the crypto directory, partly decrypted with a key derived from the
 * password, and one from cached device details plus the email. It sends both to LeaveGroupProvider
 * with a callback. The calling thread then waits on leaveGroupLock until leaveGroupCallbackHandler
 * sets leaveGroupDone or the connection's reply timeout passes. The error code, error detail and
 * completion flag are instance fields that the handler writes and leaveGroup reads afterwards, so
 * one instance holds the state of its latest call.
 */
package com.quarelio.android.base.xmpp.smack.protocols;

import android.content.Context;

import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.providers.qi.LeaveGroupProvider;
import com.quarelio.android.base.xmpp.smack.utils.AES;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

public class LeaveGroup {
    /**
     * Monitor shared by the waiting caller and the callback; leaveGroupDone is only read and
     * written while holding it, so the waiting loop sees the callback's change.
     */
    private final Object leaveGroupLock = new Object();
    private boolean leaveGroupDone;

    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());

    private static final String LGRP_COMPLETE = "LGRP COMPLETE";
    protected static final String ERROR = "ERROR";

    private String errorCode;
    private String stackTrace;

    private String guid;
    private String sessionId;

    /**
     * Stays "fail" until the callback sees the completion result, and leaveGroup compares it with
     * "success".
     */
    private String leaveGroupCompleted = "fail";

    protected static final String RESULT = "RESULT";

    private Device device;

    private String password;
    private String message;
    /**
     * Returns "success" on completion, "code - detail" when the callback reported an error, and
     * otherwise the current flag, e.g. "fail" after a timeout. guid and password must be stored
     * first: generateMetaDataJson puts guid into the metadata, and getGsonEncryptoStringArray
     * derives its key from password.
     */
    public String leaveGroup(XMPPConnection connection, String passwordValue, String email,
                             String groupName, List<String> personList, Context context) {
        guid=email;
        password=passwordValue;
        device = Device.getInstance(context);
        LeaveGroupProvider leaveGroupProvider = new LeaveGroupProvider();

        // Null when the crypto files are absent.
        String encryptoJsonValue = generateEncryptoJson(context);
        String metaDataGson = generateMetaDataJson(context);

        String pluginId = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();

        EntityFullJid userJid = connection.getUser();


        logger.info("Leaving Group");

        try {
            // Block until the callback reports completion or an error
            synchronized (leaveGroupLock) {
                // Reset before sending, so a flag left true by an earlier call cannot end this
                // wait at once.
                leaveGroupDone = false;
                leaveGroupProvider.leaveGroup(connection, userJid.toString(),pluginId,encryptoJsonValue,metaDataGson , groupName, personList
                        ,param -> leaveGroupCallbackHandler((Map<String, Object>) param));
                try {
                    // The deadline is absolute and remaining is recomputed on each pass. For
                    // example, with a 5000 ms reply timeout and a wakeup after 2000 ms without
                    // completion, the next wait lasts about 3000 ms.
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!leaveGroupDone) {
                        long remaining = deadline - System.currentTimeMillis();
                        // wait(0) would block with no limit, so a non-positive remaining time ends
                        // the loop instead.
                        if (remaining <= 0) {
                            break;
                        }
                        leaveGroupLock.wait(remaining);
                    }
                } catch (InterruptedException exception) {
                    // Restores the interrupt status for callers; the method then reports whatever
                    // state the callback has left so far.
                    Thread.currentThread().interrupt();
                    logger.info("Exception occured at thread interrupt");
                }
            }

            // Reached after completion, error or timeout; a timeout with no error stored returns
            // the flag unchanged.
            if (!getLeaveGroupCompleted().equals("success")) {
                String[] errors = this.getError();
                if (errors != null) {
                    try {
                        // Thrown and caught at once only to format the text: code "E1" with detail
                        // "x" gives "E1 - java.lang.Throwable: x".
                        throw new SmackException(errors[0], new Throwable(errors[1]));
                    } catch (SmackException e) {
                        return e.getMessage() + " - " + e.getCause().toString();
                    }
                }
                return this.getLeaveGroupCompleted();
            } else {
                return this.getLeaveGroupCompleted();
            }
        }catch (SmackException e) {
            return e.toString();
        }
    }

    /**
     * Returns a pair only when both parts are set; the callback always stores a non-null detail
     * (empty when the text has no separator).
     */
    public String[] getError() {
        if (errorCode != null && stackTrace != null) {
            return new String[]{errorCode, stackTrace};
        } else {
            return null;
        }
    }

    public String getLeaveGroupCompleted(){
        return this.leaveGroupCompleted;
    }

    public void setLeaveGroupCompleted(String leaveGroupCompleted){
        this.leaveGroupCompleted=leaveGroupCompleted;
    }

    /**
     * Re-caches device details when they have changed, then serializes name, architecture, OS
     * name, OS version and guid, in that order.
     */
    private String generateMetaDataJson(Context context) {
        device = Device.getInstance(context);
        if (device.hasDeviceInformationChanged(context))
            device.cacheDeviceInformation(context);
        String[] metaData = {device.getDeviceInformation(Device.DeviceInformation.DEVICE_NAME),
                device.getDeviceInformation(Device.DeviceInformation.OS_ARCHITECTURE),
                device.getDeviceInformation(Device.DeviceInformation.OS_NAME),
                device.getDeviceInformation(Device.DeviceInformation.OS_VERSION), guid};

        Utils utils = new Utils();
        return utils.getJson(metaData);
    }
    
    /**
     * The array passed to getJson can itself be null when reading or decrypting fails.
     */
    private String generateEncryptoJson(Context context) {
        boolean isCryptoPresent = CryptoFile.isCryptoPresent(new SystemProperties().getCryptoDirPath(context));
        String encryptoJson;
        if (isCryptoPresent) {
            String[] encryptoStringArray = getGsonEncryptoStringArray(context);
            Utils utils = new Utils();
            encryptoJson = utils.getJson(encryptoStringArray);
            System.out.println("The value of the encrypto json generated and sent fromt he client ");
        } else {
            encryptoJson = null;
        }
        return encryptoJson;
    }

    /**
     * Reads b, d and e raw, decrypts a, f and c with an AES instance keyed from the hashed
     * password, and returns six strings in the order b, a, f, c, d, e. Any exception is printed
     * and null is returned.
     */
    private String[] getGsonEncryptoStringArray(Context context) {

        SystemProperties properties = new SystemProperties();

        try {
            byte[] b = readFromFile(properties.getCryptoDirPath(context)+File.separator+ "b.txt");
            byte[] d = readFromFile(properties.getCryptoDirPath(context)+File.separator+ "d.txt");
            byte[] e = readFromFile(properties.getCryptoDirPath(context)+File.separator+ "e.txt");

            AES encr = new AES(false, getPassHash(password));
            ByteArrayOutputStream fout = new ByteArrayOutputStream();
            try (FileInputStream finp = new FileInputStream(new File(properties.getCryptoDirPath(context)+File.separator+ "a.txt").getPath())) {
                encr.decrypt(finp, fout);
            }

            String a_str = new String(fout.toByteArray());
            // Fixes the width of the decrypted value: 50 characters are cut to 48, while 20 are
            // padded to 48 by Data.pad with a warning, because a short result is taken as a sign
            // of a wrong password.
            if (a_str.length() >= 48) {
                a_str = a_str.substring(0, 48);
            } else {
                a_str = Data.pad(a_str, 48);
                logger.info("Incorrect password. Authentication will fail.");
            }

            ByteArrayOutputStream fout_f = new ByteArrayOutputStream();
            try (FileInputStream finp_f = new FileInputStream(new File(properties.getCryptoDirPath(context)+File.separator+ "f.txt").getPath())) {
                encr.decrypt(finp_f, fout_f);
            }

            String f_str = new String(fout_f.toByteArray());
            // The same rule at width 32: for example, 40 characters are cut to 32, and 10 are
            // padded to 32.
            if (f_str.length() >= 32) {
                f_str = f_str.substring(0, 32);
            } else {
                logger.info("Incorrect password. Authentication will fail.");
                f_str = Data.pad(f_str, 32);
            }

            ByteArrayOutputStream fout_c = new ByteArrayOutputStream();
            try (FileInputStream finp_c = new FileInputStream(new File(properties.getCryptoDirPath(context)+File.separator+ "c.txt").getPath())) {
                encr.decrypt(finp_c, fout_c);
            }
            String c_str = new String(fout_c.toByteArray());
            if (c_str.length() >= 32) {
                c_str = c_str.substring(0, 32);
            } else {
                logger.info("Incorrect password. Authentication will fail.");
                c_str = Data.pad(c_str, 32);
            }
            String[] crypto = new String[6];

            // If readFromFile returned null for b, d or e, new String throws here, and the catch
            // makes the whole result null.
            crypto[0]=new String(b);
            crypto[1]=a_str;
            crypto[2]=f_str;
            crypto[3]=c_str;
            crypto[4]= new String(d);
            crypto[5]=new String(e);
            return crypto;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void setError(String errorCode, String body) {
        this.errorCode = errorCode;
        this.stackTrace = body;
    }
    
    public void setSessionId(String sessionId){
        this.sessionId = sessionId;
    }
    
    public String getSessionId(){
        return this.sessionId;
    }

    /**
     * Error and completion both set the flag and wake the waiter; any other map is only recorded
     * as a message, and the waiter keeps waiting. Error text is split at the first " - ": "E1 -
     * bad - x" gives code "E1" and detail "bad - x".
     */
    final void leaveGroupCallbackHandler(Map<String, Object> output) {
         if (output.containsKey(ERROR)) {
            logger.info("LeaveGroup failed");

             String[] errors = ((String) output.get(ERROR)).split(" - ",2);
            setError(errors[0], errors.length > 1 ? errors[1] : "");
            synchronized (leaveGroupLock) {
                leaveGroupDone = true;
                leaveGroupLock.notify();
            }
        } else if (output.containsKey(RESULT) && ((String)output.get(RESULT)).equalsIgnoreCase(LGRP_COMPLETE)) {
            logger.info("LeaveGroup completed");
            setLeaveGroupCompleted("success");
            synchronized (leaveGroupLock) {
                leaveGroupDone = true;
                leaveGroupLock.notify();
            }
        } else {
            // Builds "LeaveGroup output" followed by one "key=value" line per entry.
            String message = "LeaveGroup output";
            for (String o : output.keySet()) {
                message += String.format("\n%s=%s", o, output.get(o));
            }
            setOutputMessage(message);
        }
    }

    public void setOutputMessage(String message) {
        this.message = message;
    }

    public String getOutputMessage() {
        return message;
    }

    /**
     * Sizes the buffer from File.length and reads once. It returns null when opening or reading
     * fails, or when that single read returns fewer bytes. A missing file throws on open, which
     * gives null. An empty file gives a zero-length array.
     */
    private byte[] readFromFile(String path) {
        int length = (int)new File(path).length();
        byte[] bytes = new byte[length];
        int expected;
        try (FileInputStream f = new FileInputStream(path)) {
            expected = f.read(bytes);
        } catch (IOException e) {
            System.out.println("Reading from file "+path+" failed");
            return null;
        }
        if (expected == length) return bytes;
        else return null;
    }

    /**
     * The result of SHA1.hash_output_b16 on the password is what keys the AES instance.
     */
    public String getPassHash(String pass) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return SHA1.hash_output_b16(pass);
    }
}
