/*
 * Performs the same blocking change-password exchange as ChangePassword, but takes the crypto
 * values and device details as arguments instead of reading crypto files and Device.
 * changePassword stores them in fields and builds the crypto and metadata JSON from those fields.
 * It sends through the providers.qi ChangePasswordProvider and waits on a lock until the callback
 * records success or an error, or the reply timeout passes. The callback here only logs
 * updateCrypto output and writes no files. The result is "success", the error code alone, "fail",
 * or the message of a SmackException raised while sending.
 */
package com.quarelio.android.base.xmpp.smack.controllers.changepassword;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

public class SecureMessengerObjectChangePasswordConnection {
    /**
     * Keys the callback looks for in the reply map.
     */
    protected static final String RESULT = "RESULT";
    protected static final String ERROR = "ERROR";
    /**
     * These fields are set from the arguments of each changePassword call and read by the two JSON
     * builders.
     */
    private String protocolVersion;
    private String guid;
    private String kpart1;
    private String kpart3;
    private String mod;
    private String expo;
    private String qiid;
    private String sessionId;
    private String deviceName;
    private String osName;
    private String osArch;
    private String osVersion;
    private String errorCode;
    private String stackTrace;
    /**
     * Monitor shared by the waiting call and the callback.
     */
    private final Object changePasswordLock;
    private String changePasswordCompleted;
    protected final Logger logger;
    private static final String CHPW_COMPLETE = "CHPW COMPLETE";

    public SecureMessengerObjectChangePasswordConnection() {
        this.logger = Logger.getLogger(this.getClass().getSimpleName());
        this.changePasswordLock = new Object();
        // This starts as "fail", and only the completion callback sets it to "success". Each
        // changePassword call resets it to "fail" before the request.
        this.changePasswordCompleted = "fail";
    }

    public String changePassword(XMPPConnection connection, String oldPassword, String newPassword, String qiid, String kpart1, String kpart3, String expo, String mod, String protocolVersion, String deviceName, String osName, String osArch, String osVersion, String guid, Context context) {
        this.guid = guid;
        this.qiid = qiid;
        this.kpart1 = kpart1;
        this.kpart3 = kpart3;
        this.expo = expo;
        this.mod = mod;
        this.protocolVersion = protocolVersion;
        this.deviceName = deviceName;
        this.osName = osName;
        this.osArch = osArch;
        this.osVersion = osVersion;
        String createCryptoJson = this.generateEncryptoJson();
        String metaDataJson = this.generateMetaDataJson();
        String pluginJid = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();
        EntityFullJid userJid = connection.getUser();
        com.quarelio.android.base.xmpp.smack.providers.qi.ChangePasswordProvider changePasswordProvider =
                new com.quarelio.android.base.xmpp.smack.providers.qi.ChangePasswordProvider();

        this.changePasswordCompleted = "fail";
        this.setError(null, null);
        try {
            this.logger.info("Changing password3");
            // Block until the callback reports completion or an error, or the reply timeout passes
            synchronized(this.changePasswordLock) {
                // Sending inside the lock means the callback's notify can only run once this
                // thread waits or leaves the block.
                changePasswordProvider.changePassword(connection, userJid.toString(), pluginJid, createCryptoJson, metaDataJson, oldPassword, newPassword, this::changePasswordCallbackHandler);
                try {
                    // Example: with a 5000 ms reply timeout, a wakeup at 1500 ms with no result
                    // waits again for 3500 ms.
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    long remaining;
                    // Rechecking before each wait keeps a reply handled before the first wait from
                    // being missed.
                    while (!"success".equals(this.changePasswordCompleted) && this.getError() == null
                            && (remaining = deadline - System.currentTimeMillis()) > 0) {
                        this.changePasswordLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    this.logger.info("Exception occured at thread interrupt");
                    // Unlike ChangePassword, an interrupt does not return at once; the flag is
                    // restored and the result comes from whatever state the callback has set.
                    Thread.currentThread().interrupt();
                }
            }

            if (!this.getChangePasswordCompleted().equals("success")) {
                String[] error = this.getError();
                if (null != error) {
                    try {
                        // Only the code comes back: error {"E42", "bad password"} returns "E42",
                        // and the cause is dropped.
                        throw new SmackException(error[0], new Throwable(error[1]));
                    } catch (SmackException e) {
                        return e.getMessage();
                    }
                }

                // Returns the current value, which after a timeout is still the "fail" set before
                // the request.
                return this.getChangePasswordCompleted();
            } else {
                return this.getChangePasswordCompleted();
            }
        } catch (SmackException e) {
            // Returns only the message of a send failure, without the class name.
            return e.getMessage();
        }
    }

    public String[] getError() {
        return this.errorCode != null && this.stackTrace != null ? new String[]{this.errorCode, this.stackTrace} : null;
    }

    public String getChangePasswordCompleted() {
        return this.changePasswordCompleted;
    }

    public void setChangePasswordCompleted(String changePasswordCompleted) {
        this.changePasswordCompleted = changePasswordCompleted;
    }

    /**
     * Uses the same field order as ChangePassword's metadata: device name, architecture, OS name,
     * OS version, GUID.
     */
    private String generateMetaDataJson() {
        String[] metaData = new String[]{this.deviceName, this.osArch, this.osName, this.osVersion, this.guid};
        return (new Utils()).getJson(metaData);
    }

    private String generateEncryptoJson() {
        String json = null;
        // Skips the crypto JSON when qiid, mod or protocolVersion is the four-letter text "null".
        // The sixth value is protocolVersion, where ChangePassword sends the e.txt contents.
        if (!this.qiid.equals("null") && !this.mod.equals("null") && !this.protocolVersion.equals("null")) {
            String[] encryptoVariables = new String[]{this.qiid, this.kpart1, this.kpart3, this.expo, this.mod, this.protocolVersion};
            json = (new Utils()).getJson(encryptoVariables);
        }

        return json;
    }

    public void setError(String errorCode, String stackTrace) {
        this.errorCode = errorCode;
        this.stackTrace = stackTrace;
    }

    /**
     * Dispatches like ChangePassword's callback: ERROR first, then a case-insensitive CHPW
     * COMPLETE, then updateCrypto. Only the first two notify, and updateCrypto is only logged.
     */
    final void changePasswordCallbackHandler(Map<String, Object> map) {
        if (map.containsKey("ERROR")) {
            this.logger.info("ChangePassword failed");
            // Splits at the first " - " into code and cause.
            String[] error = ((String)map.get("ERROR")).split(" - ", 2);
            this.setError(error[0], error[1]);
            synchronized(this.changePasswordLock) {
                this.changePasswordLock.notify();
            }
        } else if (map.containsKey("RESULT") && ((String)map.get("RESULT")).equalsIgnoreCase("CHPW COMPLETE")) {
            this.logger.info("ChangePassword completed");
            // Completion is set before the lock is taken, so the waiter sees it on its recheck.
            this.setChangePasswordCompleted("success");
            synchronized(this.changePasswordLock) {
                this.changePasswordLock.notify();
            }
        } else if (map.containsKey("updateCrypto")) {
            this.logger.info("ChangePassword output");
            String encryptoJSON = (String)map.get("updateCrypto");
            this.logger.info(encryptoJSON);
        }

    }
}
