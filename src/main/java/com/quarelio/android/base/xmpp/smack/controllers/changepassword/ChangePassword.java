/*
 * Performs a password change over XMPP. changePassword first records the old password, GUID,
 * device and context in fields. It then builds a crypto JSON from files in the crypto directory
 * and a metadata JSON from device details, and hands both, with the passwords, to the providers.qi
 * ChangePasswordProvider. The callback it passes, changePasswordCallbackHandler, either records an
 * error, marks completion, or rewrites a.txt, c.txt and f.txt from an updateCrypto payload; only
 * the first two wake the waiting call. The helpers and the callback read the fields changePassword
 * sets, so they depend on it having run first.
 */
package com.quarelio.android.base.xmpp.smack.controllers.changepassword;

import android.content.Context;
import android.util.Base64;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.jxmpp.jid.EntityFullJid;

/**
 * Runs one change-password exchange over XMPP and blocks the calling thread until the reply
 * callback reports completion or an error, or the reply timeout passes. The state fields
 * describe the most recent call on this instance.
 */
public class ChangePassword {

    protected final Logger logger;
    /**
     * Keys the callback looks for in the reply map; an ERROR entry is checked before a RESULT
     * entry.
     */
    protected static final String RESULT = "RESULT";
    protected static final String ERROR = "ERROR";
    private String sessionId;

    /**
     * Monitor the calling thread waits on and the callback notifies; the request is also sent
     * while holding it.
     */
    private final Object changePasswordLock;
    /**
     * Set true only by the callback on a RESULT of CHPW COMPLETE, and reset to false at the start
     * of each changePassword call.
     */
    private boolean complete;

    /**
     * Per-call inputs set by changePassword; password holds the old password, which
     * getGsonEncryptoStringArray uses to build the AES key.
     */
    private Device device;
    private String guid;
    /**
     * Also used by the callback to find the crypto directory when it rewrites files.
     */
    private Context mContext;
    private String password;
    /**
     * errorCode and stackTrace are only read together through getError.
     */
    private String errorCode;
    private String stackTrace;
    /**
     * Last updateCrypto JSON seen by the callback; changePassword does not clear it, so it can
     * still hold an earlier call's value.
     */
    private String message;

    /**
     * Compared ignoring case, so a RESULT of chpw complete also counts as completion.
     */
    private static final String CHPW_COMPLETE = "CHPW COMPLETE";

    public ChangePassword(){
        this.logger = Logger.getLogger(this.getClass().getSimpleName());
        this.changePasswordLock = new Object();
    }

    /**
     * Returns "success" on completion, "<code>-<cause>" when an error was reported, "fail" when
     * neither was, or the text of a SmackException raised while sending. It blocks until the
     * callback fires or the reply timeout passes, so the controller calls it from a background
     * task.
     */
    public String changePassword(XMPPConnection connection,
                                String oldPassword,
                                String newPassword,
                                String guid,
                                Context context){
        // Resets the completion and error state first, so a result left from an earlier call on
        // this instance cannot end this call's wait.
        this.complete = false;
        this.setError(null, null);
        this.password = oldPassword;
        this.guid = guid;
        this.device = Device.getInstance(context);
        this.mContext = context;

        // Both JSON strings are built before any network work; createCryptoJson is null when the
        // crypto directory holds no crypto data.
        String createCryptoJson = generateEncryptoJson(this.mContext);
        String metaDataJson = generateMetaDataJson(this.mContext);

        String pluginJid = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(mContext).getPluginJid();
        EntityFullJid userJidString = connection.getUser();

        com.quarelio.android.base.xmpp.smack.providers.qi.ChangePasswordProvider changePasswordProvider =
                new com.quarelio.android.base.xmpp.smack.providers.qi.ChangePasswordProvider();

        try {
            logger.info("Changing Password2");

            // Block until the callback reports completion or an error, or the reply timeout passes
            synchronized (changePasswordLock) {
                // Sending while holding the lock means the callback's synchronized notify can only
                // run once this thread is in wait or has left the block.
                changePasswordProvider.changePassword(connection,
                        userJidString.toString(),
                        pluginJid,
                        createCryptoJson,
                        metaDataJson,
                        oldPassword,
                        newPassword,
                        this::changePasswordCallbackHandler);
                try {
                    // Example: with a 5000 ms reply timeout, a wakeup at 3000 ms with neither flag
                    // set waits again for the remaining 2000 ms; at 5000 ms the loop ends and the
                    // method falls through to "fail".
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    long remaining;
                    // The flags are checked before each wait, so a reply handled before the first
                    // wait, or a spurious wakeup, does not leave the thread waiting.
                    while (!complete && getError() == null
                            && (remaining = deadline - System.currentTimeMillis()) > 0) {
                        changePasswordLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    logger.info("Exception occured at thread interrupt");
                    // Restores the interrupt flag before returning "fail", so callers can still
                    // see the interrupt.
                    Thread.currentThread().interrupt();
                    return "fail";
                }
            }

            // Completion wins if both a completion and an error were recorded.
            if(complete){
                return "success";
            }else {
                String[] error = getError();
                if(null != error){
                    try {
                        // The exception is built and caught at once only to form the text: for
                        // error {"E42", "bad password"} the result is "E42-java.lang.Throwable:
                        // bad password".
                        throw new SmackException(error[0], new Throwable(error[1]));
                    } catch (SmackException e) {
                        return e.getMessage() + '-' + e.getCause().toString();
                    }
                }
                return "fail";
            }

        } catch (SmackException e) {
            // A SmackException from sending the request returns its toString, which starts with
            // the exception class name.
            return e.toString();
        }
    }

    /**
     * Returns null unless the callback has set both parts. Each changePassword call clears them
     * before its request.
     */
    public String[] getError() {
        return this.errorCode != null && this.stackTrace != null
            ? new String[]{this.errorCode, this.stackTrace}
            : null;
    }

    /**
     * Refreshes the cached device details only when Device reports a change, then passes name,
     * architecture, OS name, OS version and the GUID, in that order, to Utils.getJson.
     */
    private String generateMetaDataJson(Context context) {
        if (this.device.hasDeviceInformationChanged(context)) {
            this.device.cacheDeviceInformation(context);
        }

        String[] metaData = new String[]{
                this.device.getDeviceInformation(Device.DeviceInformation.DEVICE_NAME),
                this.device.getDeviceInformation(Device.DeviceInformation.OS_ARCHITECTURE),
                this.device.getDeviceInformation(Device.DeviceInformation.OS_NAME),
                this.device.getDeviceInformation(Device.DeviceInformation.OS_VERSION),
                this.guid
        };

        return new Utils().getJson(metaData);
    }

    /**
     * Returns null when CryptoFile finds no crypto data in the crypto directory; otherwise it
     * serialises the six values read from the crypto files.
     */
    private String generateEncryptoJson(Context context){
        String json = null ;

        if (CryptoFile.isCryptoPresent(new SystemProperties().getCryptoDirPath(context))) {
            String[] encryptoVariables = this.getGsonEncryptoStringArray(context);
            json = new Utils().getJson(encryptoVariables);
        }
        return json;
    }

    /**
     * Reads b.txt, d.txt and e.txt as raw bytes and decrypts a.txt, f.txt and c.txt with a key
     * from the old password. Returns {qiid, kPart1, kPart3, expo, mod, vval}, or null if
     * any step throws.
     */
    private String[] getGsonEncryptoStringArray(Context context){
        logger.info("Reading crypto data from files");
        SystemProperties systemProperties = new SystemProperties();
        String qiid;
        String kPart1;
        String kPart3;
        String expo;
        String mod;
        String vval;

        try {
            // readFromFile returns null for a missing or short-read file; the later new
            // String(null) then throws NullPointerException, which the last catch turns into a
            // null result.
            byte[] qiidBytes = readFromFile(systemProperties.getCryptoDirPath(context)+ File.separator+"b.txt");
            byte[] modBytes = readFromFile(systemProperties.getCryptoDirPath(context)+ File.separator+"d.txt");
            byte[] vvalBytes = readFromFile(systemProperties.getCryptoDirPath(context)+ File.separator+"e.txt");

            // this.password is the old password stored by changePassword, so this method only
            // gives meaningful output after changePassword has set it.
            AesUtil aesUtil = new AesUtil(true, this.password);

            // a.txt, f.txt and c.txt are decrypted in that order into kPart1, kPart3 and expo;
            // each stream is closed in finally even if decryption throws.
            FileInputStream fis      = new FileInputStream(new File(systemProperties.getCryptoDirPath(context)+File.separator+"a.txt").getPath());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                aesUtil.decrypt(fis, baos);
            } finally {
                fis.close();
            }
            // Bytes become text with the platform default charset.
            String outputStr = new String(baos.toByteArray());
            // Text of 50 characters keeps its first 48 as kPart1; text of 40 is padded by Data.pad
            // to 48, and that shorter case is logged as a wrong old password.
            if (outputStr.length()>= 48){
                kPart1 = outputStr.substring(0,48);
            }else{
                kPart1 = Data.pad(outputStr,48);
                logger.info("Incorrect password. Authentication will fail.");
            }



            fis      = new FileInputStream(new File(systemProperties.getCryptoDirPath(context)+File.separator+"f.txt").getPath());
            baos = new ByteArrayOutputStream();
            try {
                aesUtil.decrypt(fis, baos);
            } finally {
                fis.close();
            }
            outputStr = new String(baos.toByteArray());
            // kPart3 and expo are fixed at 32 characters by the same truncate-or-pad rule.
            if (outputStr.length()>= 32){
                kPart3 = outputStr.substring(0,32);
            }else{
                logger.info("Incorrect password. Authentication will fail.");
                kPart3 = Data.pad(outputStr,32);
            }
            fis      = new FileInputStream(new File(systemProperties.getCryptoDirPath(context)+File.separator+"c.txt").getPath());
            baos = new ByteArrayOutputStream();
            try {
                aesUtil.decrypt(fis, baos);
            } finally {
                fis.close();
            }
            outputStr = new String(baos.toByteArray());
            if (outputStr.length()>= 32){
                expo = outputStr.substring(0,32);
            }else{
                logger.info("Incorrect password. Authentication will fail.");
                expo = Data.pad(outputStr,32);
            }

            qiid = new String(qiidBytes);
            mod = new String(modBytes);
            vval = new String(vvalBytes);

            return new String[]{qiid, kPart1, kPart3, expo, mod, vval};
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Passing null for either part makes getError return null; changePassword calls this with two
     * nulls to clear the previous error.
     */
    public void setError(String errorCode, String stackTrace) {
        this.errorCode = errorCode;
        this.stackTrace = stackTrace;
    }

    public void setTextOutputCallbackMessage(String message){
        this.message = message;
    }

    public String getTextOutputCallbackMessage(){
        return this.message;
    }

    /**
     * Handles one reply map. ERROR is checked first, then a RESULT of CHPW COMPLETE, then
     * updateCrypto, and a map with none of these is ignored; only the first two notify the waiting
     * changePassword call.
     */
    final void changePasswordCallbackHandler(final Map<String, Object> map) {
        if (map.containsKey(ChangePassword.ERROR)) {
            logger.info("ChangePassword failed");
            // Splits at the first " - " only, so "E42 - bad - input" gives code "E42" and cause
            // "bad - input".
            String[] error = ((String) map.get("ERROR")).split(" - ", 2);
            // The error is stored before the lock is taken, so the waiter sees it when it rechecks
            // the loop condition after notify.
            setError(error[0], error[1]);
            synchronized (changePasswordLock) {
                changePasswordLock.notify();
            }
        } else if (map.containsKey(ChangePassword.RESULT) && ((String) map.get(ChangePassword.RESULT)).equalsIgnoreCase(CHPW_COMPLETE)) {
            logger.info("ChangePassword completed");
            complete = true;
            synchronized (changePasswordLock) {
                changePasswordLock.notify();
            }
        } else if (map.containsKey("updateCrypto")) {
            logger.info("ChangePassword handling output");
            String encryptoJSON = (String) map.get("updateCrypto");
            Utils utils = new Utils();
            List<String> gsonString = null;

            try {
                gsonString = utils.getGson(encryptoJSON);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // List positions 0, 1 and 2 hold the new a.txt, f.txt and c.txt contents as Base64
            // text.
            String a = gsonString.get(0);
            String f = gsonString.get(1);
            String c = gsonString.get(2);

            // The three files are replaced only when the reply carries all three values, so a
            // partial set from the reply is not written.
            if(a != null && c != null && f != null){
                SystemProperties systemProperties = new SystemProperties();
                writeToFile(systemProperties.getCryptoDirPath(mContext)+File.separator+"a.txt", Base64.decode(a, Base64.DEFAULT));
                writeToFile(systemProperties.getCryptoDirPath(mContext)+File.separator+"c.txt", Base64.decode(c, Base64.DEFAULT));
                writeToFile(systemProperties.getCryptoDirPath(mContext)+File.separator+"f.txt", Base64.decode(f, Base64.DEFAULT));
            }

            // The raw JSON is kept even when no files were written; this branch does not notify,
            // so the waiter keeps waiting for ERROR or RESULT.
            setTextOutputCallbackMessage(encryptoJSON);
        }
    }



    /**
     * Overwrites the whole file with fdata; I/O failures are only printed, so the caller gets no
     * signal that a crypto file was not replaced.
     */
    private void writeToFile(String fname, byte[] fdata){
        try {
            File file = new File(fname);
            if(!file.exists()){
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(fname);
            try {
                fos.write(fdata);
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file with one read call sized from File.length. It returns null when the
     * count read differs (64 of 100 bytes, say) or on an I/O error, which includes a missing file;
     * an empty existing file gives an empty array.
     */
    private byte[] readFromFile(String filename)  {
        byte[] bytes = null;

        File file = new File(filename);
        int size = (int) file.length();
        bytes = new byte[size];
        try {
            FileInputStream fis = null;
            fis = new FileInputStream(filename);
            int read;
            try {
                read = fis.read(bytes);
            } finally {
                fis.close();
            }
            if (read != size){
                return null;
            }
        } catch (IOException e) {
            System.out.println("Reading from file "+filename+" failed");
            return null;
        }
        return bytes;
    }



}
