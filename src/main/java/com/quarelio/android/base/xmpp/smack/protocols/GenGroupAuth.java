/*
 * Requests a group authentication code over an XMPP connection and blocks until the reply callback
 * arrives or the connection's reply timeout passes. genGroupAuth first builds the token JSON from
 * the crypto directory, decrypting three files with AES keyed by the SHA1.hash_output_b16 of the
 * password. It returns early with "code - detail" if that step recorded an error. Otherwise it
 * adds device metadata with the guid and the plugin JID, hands the request and an admin flag to
 * GenGroupAuthProvider, and waits on genGroupAuthLock. genGroupAuthCallbackHandler records an
 * error, marks success or collects other replies into an output message, and the waiting call maps
 * those fields to its returned string.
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
import com.quarelio.android.base.xmpp.smack.providers.qi.GenGroupAuthProvider;
import com.quarelio.android.base.xmpp.smack.utils.AES;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

public class GenGroupAuth {

    protected static final String ERROR = "ERROR";
    protected static final String RESULT = "RESULT";
    private static final String GAUT_COMPLETE = "GAUT COMPLETE";
    /**
     * Monitor shared by genGroupAuth and the callback handler; genGroupAuthReplied is written only
     * while holding it.
     */
    private final Object genGroupAuthLock = new Object();
    private boolean genGroupAuthReplied;
    private String errorCode;
    private String stackTrace;
    private String guid, password;
    private Device device;
    private String sessionId;
    private String message;
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    private String genGroupAuthCompleted = "fail";
    /**
     * Returns "success", "code - detail", or the value of getGenGroupAuthCompleted when no error
     * was recorded. A SmackException from the provider is returned as its toString, which includes
     * the exception's class name.
     */
    public String genGroupAuth(XMPPConnection connection, String password, String guid, String groupInTitle, boolean isAdmin, Context context){

        this.guid = guid;
        this.password = password;
        // Clearing the error first lets the check after token building see only failures from this
        // call.
        setError(null, null);

        device = Device.getInstance(context);

        GenGroupAuthProvider groupAuthProvider = new GenGroupAuthProvider();
        String authenticationTokensJSON = generateEncryptoJson(context);
        // Token building records a failure through setError instead of throwing; for example, a
        // missing a.txt makes this return "FileNotFoundException - java.io.FileNotFoundException:
        // " followed by the exception's message.
        String[] cryptoError = getError();
        if (cryptoError != null) {
            return cryptoError[0] + " - " + cryptoError[1];
        }
        String metaDataJSON = generateMetaDataJson(context);

        String quareLioServer = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();

        EntityFullJid jid = connection.getUser();

        logger.info("Generating Group Auth Code");
        try {
            synchronized (genGroupAuthLock) {
                genGroupAuthReplied = false;
                // The admin flag is sent as 1 for true and 0 for false.
                groupAuthProvider.genGroupAuth(connection, jid.toString(), quareLioServer, authenticationTokensJSON, metaDataJSON, groupInTitle, isAdmin ? 1 : 0,o -> genGroupAuthCallbackHandler((Map<String, Object>) o));
                try {
                    // Fixed deadline, so spurious wake-ups only wait for the time that is left,
                    // and wait is never called with 0, which would block with no limit.
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!genGroupAuthReplied) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                        genGroupAuthLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    logger.info("Exception occured at thread interrupt");
                    // Unlike the Encryption class, an interrupt does not return early; control
                    // falls through and reports whatever outcome fields are set at that point.
                    Thread.currentThread().interrupt();
                }
            }
            if (!getGenGroupAuthCompleted().equals("success")){
                String[] error = getError();
                if (error != null) {
                    try {
                        // For code "E7" and detail "denied", this yields "E7 -
                        // java.lang.Throwable: denied".
                        throw new SmackException(error[0], new Throwable(error[1]));
                    } catch (SmackException exception) {
                        String message = exception.getMessage();
                        String stackTrace = exception.getCause().toString();
                        return message + " - " + stackTrace;
                    }
                } else {
                    return getGenGroupAuthCompleted();
                }
            } else {
                return getGenGroupAuthCompleted();
            }

        } catch (SmackException e) {
            return e.toString();
        }
    }

    public String[] getError() {
        if (this.errorCode != null && this.stackTrace != null) {
            return new String[]{this.errorCode, this.stackTrace};
        }
        /* Return null (no error) */
        return null;
    }

    public String getGenGroupAuthCompleted() {
        return genGroupAuthCompleted;
    }

    public void setGenGroupAuthCompleted(String completed) {
        this.genGroupAuthCompleted = completed;
    }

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
     * Returns null both when the crypto files are absent and when decryption failed; only the
     * second case leaves an error for genGroupAuth to report.
     */
    private String generateEncryptoJson(Context context) {
        String authTokens = null;
        // Check whether the crypto directory has the crypto files.
        Boolean bool = CryptoFile.isCryptoPresent(new SystemProperties().getCryptoDirPath(context));
        if (bool == true) {
            String[] authenticationTokens = getGsonEncryptoStringArray(context);
            if (authenticationTokens == null) {
                return null;
            }
            authTokens = new Utils().getJson(authenticationTokens);
            System.out.println("The value of the encrypto json generated and sent fromt he client");
        }
        return authTokens;
    }

    /**
     * Works like the Encryption token builder, but reads b, d and e through the local readFromFile
     * and records any exception with setError.
     */
    private String[] getGsonEncryptoStringArray(Context context) {
        String[] cryptoAuthenticationTokensDecrypted = null;

        SystemProperties systemProperties = new SystemProperties();
        try {
            byte[] b = this.readFromFile(systemProperties.getCryptoDirPath(context) + File.separator + "b.txt");
            byte[] d = this.readFromFile(systemProperties.getCryptoDirPath(context) + File.separator + "d.txt");
            byte[] e = this.readFromFile(systemProperties.getCryptoDirPath(context) + File.separator + "e.txt");

            // The AES key input is the SHA1.hash_output_b16 of the password rather than the
            // password itself, and it is built with a different first flag.
            AES aesEncryptionObj = new AES(false, getPassHash(this.password));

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
                aesEncryptionObj.decrypt(aFileInputStream, aByteOutputStream);
            } finally {
                aFileInputStream.close();
            }

            // a.txt plain text value
            String aPlainText = new String(aByteOutputStream.toByteArray());

            // A short value means the password was wrong; pad it
            String authIdValue = null;
            // Short plaintexts are padded to the expected length by Data.pad instead of failing
            // here, so authentication fails later at the server side, as the log says. The f and c
            // values below use length 32.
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

            // Same token order as sent by Encryption: b, a, f, c, d, e.
            cryptoAuthenticationTokensDecrypted = new String[]{
                    new String(b),
                    authIdValue,
                    fPlainTextValue,
                    cPlainTextValue,
                    new String(d),
                    new String(e)
            };
        } catch (Exception e) {
            e.printStackTrace();
            // The code is the exception's simple class name and the detail is its toString, which
            // genGroupAuth joins with " - ".
            setError(e.getClass().getSimpleName(), e.toString());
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

    /**
     * An ERROR reply splits at the first " - ", so "E1" alone gives detail "", and the waiter is
     * woken. A "GAUT COMPLETE" RESULT in any letter case marks success and wakes the waiter. Any
     * other reply is only stored as text and does not wake the waiter.
     */
    final void genGroupAuthCallbackHandler(Map<String, Object> dataMap) {
        if (dataMap.containsKey(ERROR)) {
            logger.info("GenGroupAuth failed");
            String error = (String) dataMap.get(ERROR);
            String[] errorString = error.split(" - ", 2);
            setError(errorString[0], errorString.length > 1 ? errorString[1] : "");
            synchronized (genGroupAuthLock) {
                genGroupAuthReplied = true;
                genGroupAuthLock.notify();
            }
        } else if (dataMap.containsKey(RESULT) && ((String) dataMap.get(RESULT)).equalsIgnoreCase(GAUT_COMPLETE)) {
            logger.info("GenGroupAuth completed");
            setGenGroupAuthCompleted("success");
            synchronized (genGroupAuthLock) {
                genGroupAuthReplied = true;
                genGroupAuthLock.notify();
            }
        }
        else {
            // For a reply map {CODE=abc}, the stored text is "GenGroupAuth output" followed by a
            // line "CODE=abc"; keys appear in the map's iteration order.
            String output = "GenGroupAuth output";
            for (String key : dataMap.keySet()) {
                output += String.format("\n%s=%s", key, dataMap.get(key));
            }
            setOutputMessage(output);
        }
    }
    public void setOutputMessage (String message){
        this.message = message;
    }

    public String getOutputMessage () {
        return message;
    }

    /**
     * Sizes the array from File.length and accepts it only if a single read fills it exactly; a
     * short read or an IOException yields null. A missing file reports length 0 and then fails to
     * open, so it also yields null, while an empty existing file yields an empty array.
     */
    private byte[] readFromFile(String filename) {
        byte[] array = null;
        int filesize = (int) (new File(filename)).length();
        array = new byte[filesize];
        try (FileInputStream fin = new FileInputStream(filename)) {
            int read =  fin.read(array);
            if (read != filesize) { // important check
                return null;
            }
        }
        catch (IOException e) {
            System.out.println("Reading from file " + filename + " failed");
            return null;
        }
        return array;
    }

    /**
     * Both checked exceptions propagate into the catch in getGsonEncryptoStringArray, which
     * records them with setError.
     */
    public String getPassHash(String genTxt) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        return SHA1.hash_output_b16(genTxt);
    }
}
