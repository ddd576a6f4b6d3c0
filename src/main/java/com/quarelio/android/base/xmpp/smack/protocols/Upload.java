/*
 * Sends a file-upload request to a plugin over XMPP and, when the reply asks for it, supports a
 * second upload to a repository server. qloudUpload resets the result state, builds an
 * encrypted-credential payload and a device-metadata payload, and sends them with the file to
 * UploadProvider. It then blocks on qloudUploadLock with no time limit until
 * qloudUploadCallbackHandler reports completion or an error. Intermediate callbacks are saved as a
 * map holding the transaction, UUID, URL, host, port and file id that repoUpload takes as
 * arguments. repoUpload returns the provider's CompletableFuture instead of waiting.
 * uploadProvider is replaced on each call, so cancelTask acts on the most recent one.
 */
package com.quarelio.android.base.xmpp.smack.protocols;

import android.content.Context;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.models.QuareLioFile;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.protocol.IProgressListener;
import com.quarelio.android.base.xmpp.smack.providers.qi.UploadProvider;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

public class Upload {
    private static final String QLUP_COMPLETE = "QLUP COMPLETE";
    private static final String PERFORMREPOUPLOAD = "performrepoupload";
    private static final String UPLOADFILEID = "uploadfileid";
    private static final String APRIVACYFILE = "aprivacyfile";
    private static final String TRANSACTION = "transaction";
    private static final String UPLOADUUID = "uploaduuid";
    private static final String QIURL = "qirul";
    private static final String REPOHOST = "repohost";
    private static final String REPOPORT = "repoport";
    protected static final String RESULT = "RESULT";
    protected static final String ERROR = "ERROR";
    /**
     * Monitor shared by the blocked caller and the callback; qloudUploadDone is only touched while
     * holding it.
     */
    private final Object qloudUploadLock = new Object();
    private boolean qloudUploadDone;
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    /**
     * Set to "success" only by a completion callback.
     */
    private String qloudUploadCompleted = "fail";
    private String errorCode;
    private String stackTrace;
    private String guid;
    private String password;
    /**
     * Written only by intermediate callbacks. It holds the repository details when a repository
     * upload is requested, and is an empty map otherwise.
     */
    private Map<String, String> message;
    private Device device;
    private UploadProvider uploadProvider;

    /**
     * Returns "success", or "code-detail" (hyphen without spaces) after an error, or "fail".
     * Because the wait has no deadline, it returns only after a completion or error callback, or
     * an interrupt.
     */
    public String qloudUpload(XMPPConnection connection, String passwordValue, String email,
                              Integer actualFileSize, QuareLioFile aprivacyfile, Context context) {
        guid = email;
        password = passwordValue;
        device = Device.getInstance(context);
        uploadProvider = new UploadProvider();
        // Clears results left by a previous call on this instance, so they cannot decide this
        // call's outcome.
        setQloudUploadCompleted("fail");
        setError(null, null);

        String encryptoJsonValue = generateEncryptoJson(context);
        String metaDataGson = generateMetaDataJson(context);

        String pluginId = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getPluginJid();

        //validation to check User gets connected successfully
        EntityFullJid userJid = null;

        // A NullPointerException from this call is turned into a returned message rather than
        // thrown.
        try {
            userJid = connection.getUser();
        } catch (NullPointerException e) {
            return "User Jid is null as the user is not connected";
        }
        logger.info("Valid Jid for an active user " + connection.getUser());

        logger.info("QloudUpload File");
        try {

            // Block until the callback reports completion or an error
            synchronized (qloudUploadLock) {
                qloudUploadDone = false;
                uploadProvider.qloudUpload(connection, userJid != null ? userJid.toString() : null, pluginId, encryptoJsonValue, metaDataGson,
                        actualFileSize, aprivacyfile, param -> qloudUploadCallbackHandler((Map<String, Object>) param));
                try {
                    // No timeout: if the provider never reports completion or an error, this
                    // thread waits indefinitely.
                    while (!qloudUploadDone) {
                        qloudUploadLock.wait();
                    }
                } catch (InterruptedException exception) {
                    // An interrupt leaves the loop with the flag still false; the result then
                    // comes from whatever state is stored.
                    logger.info("Exception occurred at thread interrupt");
                    Thread.currentThread().interrupt();
                }
            }

            if (!getQloudUploadCompleted().equals("success")) {
                String[] errors = this.getError();
                if (errors != null) {
                    try {
                        // Thrown and caught only to format the text: code "E1" with detail "x"
                        // gives "E1-java.lang.Throwable: x".
                        throw new SmackException(errors[0], new Throwable(errors[1]));
                    } catch (SmackException e) {
                        return e.getMessage() + "-" + e.getCause().toString();
                    }

                } else {
                    return this.getQloudUploadCompleted();
                }


            } else {
                return this.getQloudUploadCompleted();
            }

        } catch (SmackException e) {
            return e.getMessage();
        }

    }

    /**
     * Does not block: it returns the provider's future directly, passing the full JID and its
     * local part. A missing user is thrown at once as a CompletionException rather than delivered
     * through the future. A non-numeric port makes Integer.parseInt throw before the provider is
     * called.
     */
    public CompletableFuture<Map<String, Object>> repoUpload(XMPPConnection connection, IProgressListener listener, String repoServerHost, String repoServerPort,
                                                             String transactionId, String uploadUUID, String qiURL, int numberOfRepositories,
                                                             String fileID, QuareLioFile quarelioFile, Context context) {
        uploadProvider = new UploadProvider();

        //validation to check User gets connected successfully
        EntityFullJid userJid;

        try {
            userJid = connection.getUser();
        } catch (NullPointerException e) {
            throw new CompletionException("User Jid is null as the user is not connected", e);
        }
        logger.info("Valid Jid for an active user " + connection.getUser());

        logger.info("RepoUpload File");
        return uploadProvider.repoUpload(userJid != null ? userJid.toString() : null, listener, userJid != null ? userJid.getLocalpart().toString() : null,
                transactionId, uploadUUID, qiURL, repoServerHost, Integer.parseInt(repoServerPort), fileID, quarelioFile, context);
    }

    /**
     * Null when the crypto files are absent, and also when getGsonEncryptoStringArray fails and
     * returns null.
     */
    private String generateEncryptoJson(Context context) {
        boolean isCryptoPresent = CryptoFile.isCryptoPresent(new SystemProperties().getCryptoDirPath(context));
        String encryptoJson;

        if (isCryptoPresent) {
            String[] encryptoStringArray = getGsonEncryptoStringArray(context);
            Utils utils = new Utils();
            encryptoJson = utils.getJson(encryptoStringArray);
            System.out.println("The value of the encrypto json generated and sent from the client ");
        } else {
            encryptoJson = null;
        }
        return encryptoJson;
    }

    /**
     * Re-caches device details when they have changed, then serializes name, architecture, OS
     * name, OS version and guid, in that order.
     */
    private String generateMetaDataJson(Context context) {
        device = Device.getInstance(context);
        if (device.hasDeviceInformationChanged(context)) {
            device.cacheDeviceInformation(context);
        }

        String[] metaData = {device.getDeviceInformation(Device.DeviceInformation.DEVICE_NAME),
                device.getDeviceInformation(Device.DeviceInformation.OS_ARCHITECTURE),
                device.getDeviceInformation(Device.DeviceInformation.OS_NAME),
                device.getDeviceInformation(Device.DeviceInformation.OS_VERSION), guid};

        Utils utils = new Utils();
        return utils.getJson(metaData);
    }

    /**
     * Reads b, d and e raw and decrypts a, f and c. Decrypted values are cut or padded to fixed
     * widths: a to 48 characters, f and c to 32, with a warning logged when padding is needed. The
     * result is six strings in the order b, a, f, c, d, e.
     */
    private String[] getGsonEncryptoStringArray(Context context) {

        SystemProperties properties = new SystemProperties();
        String[] crypto = null;
        try {
            byte[] b = readFromFile(properties.getCryptoDirPath(context) + File.separator + "b.txt");
            byte[] d = readFromFile(properties.getCryptoDirPath(context) + File.separator + "d.txt");
            byte[] e = readFromFile(properties.getCryptoDirPath(context) + File.separator + "e.txt");

            if (password.isEmpty()) {
                password = "";
            }
            // AesUtil is keyed with the password string itself; no hash is applied here.
            AesUtil encr = new AesUtil(false, password);

            ByteArrayOutputStream fout = new ByteArrayOutputStream();
            try (FileInputStream finp = new FileInputStream(new File(properties.getCryptoDirPath(context) + File.separator + "a.txt").getPath())) {
                encr.decrypt(finp, fout);
            }

            String a_str = new String(fout.toByteArray());
            // For example, 50 decrypted characters keep the first 48, while 20 are padded to 48,
            // and that shortfall is taken as a sign of a wrong password.
            if (a_str.length() >= 48) {
                a_str = a_str.substring(0, 48);
            } else {
                a_str = Data.pad(a_str, 48);
                logger.info("Incorrect password. Authentication will fail.");
            }
            ByteArrayOutputStream fout_f = new ByteArrayOutputStream();
            try (FileInputStream finp_f = new FileInputStream(new File(properties.getCryptoDirPath(context) + File.separator + "f.txt").getPath())) {
                encr.decrypt(finp_f, fout_f);
            }

            String f_str = new String(fout_f.toByteArray());
            if (f_str.length() >= 32) {
                f_str = f_str.substring(0, 32);
            } else {
                logger.info("Incorrect password. Authentication will fail.");
                f_str = Data.pad(f_str, 32);
            }

            ByteArrayOutputStream fout_c = new ByteArrayOutputStream();
            try (FileInputStream finp_c = new FileInputStream(new File(properties.getCryptoDirPath(context) + File.separator + "c.txt").getPath())) {
                encr.decrypt(finp_c, fout_c);
            }

            String c_str = new String(fout_c.toByteArray());
            if (c_str.length() >= 32) {
                c_str = c_str.substring(0, 32);
            } else {
                logger.info("Incorrect password. Authentication will fail.");
                c_str = Data.pad(c_str, 32);
            }
            // A null array from readFromFile makes new String throw here, and the catch leaves
            // crypto null.
            crypto = new String[]{new String(b), a_str, f_str, c_str, new String(d), new String(e)};

        } catch (Exception ex) {
            // Any failure is logged, and the method returns crypto still null.
            logger.log(Level.WARNING, "Reading crypto files failed", ex);
        }
        return crypto;
    }

    /**
     * Sizes the buffer from File.length and reads once. It returns null when opening or reading
     * fails, or when the read returns fewer bytes. An empty file yields a zero-length array.
     */
    private byte[] readFromFile(String path) {
        int length = (int) new File(path).length();
        byte[] bytes = new byte[length];
        int expected;
        try (FileInputStream f = new FileInputStream(path)) {
            expected = f.read(bytes);
        } catch (IOException e) {
            System.out.println("Reading from file " + path + " failed");
            return null;
        }
        if (expected == length) return bytes;
        else return null;
    }

    public void setTextOutputCallbackMessage(Map<String, String> message) {
        this.message = message;
    }

    public String getQloudUploadCompleted() {
        return qloudUploadCompleted;
    }

    public void setQloudUploadCompleted(String qloudUploadCompleted) {
        this.qloudUploadCompleted = qloudUploadCompleted;
    }

    public Map<String, String> getTextOutputCallbackMessage() {
        return message;
    }

    public String[] getError() {
        if (errorCode != null && stackTrace != null) {
            return new String[]{errorCode, stackTrace};
        } else {
            return null;
        }
    }

    public void setError(String errorCode, String body) {
        this.errorCode = errorCode;
        this.stackTrace = body;
    }

    /**
     * Error and completion wake the blocked caller; every other map is treated as intermediate
     * output, and the caller keeps waiting. Error text is split at the first " - ": "E1 - bad - x"
     * gives code "E1" and detail "bad - x".
     */
    final void qloudUploadCallbackHandler(Map<String, Object> output) {
        if (output.containsKey(ERROR)) {
            logger.info("QloudUpload failed");

            String[] errors = ((String) output.get(ERROR)).split(" - ", 2);
            setError(errors[0], errors.length > 1 ? errors[1] : "");
            synchronized (qloudUploadLock) {
                qloudUploadDone = true;
                qloudUploadLock.notify();
            }
        } else if (output.containsKey(RESULT) && ((String) output.get(RESULT)).equalsIgnoreCase(QLUP_COMPLETE)) {
            logger.info("Qloud Upload completed");
            setQloudUploadCompleted("success");
            synchronized (qloudUploadLock) {
                qloudUploadDone = true;
                qloudUploadLock.notify();
            }
        } else {
            // Intermediate maps must carry a Boolean under performrepoupload and a file under
            // aprivacyfile, because the unboxing and toString calls rely on both.
            logger.info("Qloud Upload output parameters");
            Map<String, String> outputParams = new HashMap<String, String>();
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("PerformRepoUpload: %s  ",
                    ((boolean) output.get(PERFORMREPOUPLOAD) == true) ? "true" : "false"));
            sb.append(String.format("FileId: %s  ", (String) output.get(UPLOADFILEID)));
            QuareLioFile aprivacyfile = (QuareLioFile) output.get(APRIVACYFILE);
            sb.append(String.format("QuareLioFile: [ %s ]  ", aprivacyfile.toString()));

            if ((boolean) output.get(PERFORMREPOUPLOAD)) {
                outputParams.put("Transaction", (String) output.get(TRANSACTION));
                outputParams.put("UploadUUID", (String) output.get(UPLOADUUID));
                outputParams.put("QiServerURL", (String) output.get(QIURL));
                outputParams.put("RepoServerHost", (String) output.get(REPOHOST));
                // String.valueOf accepts any value type, e.g. an Integer 5222 becomes "5222".
                outputParams.put("RepoServerPort", String.valueOf(output.get(REPOPORT)));
                outputParams.put("FileId", (String) output.get(UPLOADFILEID));
            }
            // Stored even when empty; a false repository flag replaces any earlier map with an
            // empty one.
            setTextOutputCallbackMessage(outputParams);
        }
    }

    /**
     * Does nothing before the first upload call has created a provider.
     */
    public void cancelTask() {
        if (uploadProvider != null) uploadProvider.cancelTask();
    }


}
