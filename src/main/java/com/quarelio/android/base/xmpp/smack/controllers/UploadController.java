/*
 * Uploads encrypted files either to the qloud store or to a repository, and first writes the GUID
 * file in the crypto directory. qloudUpload also caches device information and hashes the
 * encrypted file to obtain its key UID. It then uploads through a new Upload, and on "success" it
 * keeps that Upload's text-output map with the key UID added. repoUpload and cancelTask both work
 * through the Upload instance created by the most recent qloudUpload. That instance and the stored
 * result map are the state shared between calls.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.models.QuareLioFile;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.protocol.IProgressListener;
import com.quarelio.android.base.xmpp.smack.protocols.Upload;
import com.quarelio.android.base.xmpp.smack.utils.Sha1Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import java8.util.concurrent.CompletableFuture;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class UploadController {
    /**
     * Replaced on each qloudUpload, and repoUpload and cancelTask use whichever instance is
     * current.
     */
    private Upload uploadConnection;
    /**
     * Set only after a successful qloud upload, and a later failed upload leaves the previous map
     * in place.
     */
    private Map<String, String> qloudUploadMessage;

    public String qloudUpload(Connection connection, String uploaderQiid, String guid, Integer version, String dirId,
                              String encryptedFilePath, Context context)
            throws IOException, XMPPException, SmackException {

        SystemProperties systemProps = new SystemProperties();
        String cryptoDirPath = systemProps.getCryptoDirPath(context);

        //write GUID
        String devIDFilePath = new File(cryptoDirPath, "h.txt").getAbsolutePath();
        // A failed GUID write stops the upload before any hashing or network call.
        if (!writeGuidToFile(devIDFilePath, guid.getBytes())) {
            throw new IOException("Could not write guid to file.");
        }

        //query device information
        Device device = Device.getInstance(context);
        device.cacheDeviceInformation(context);

        XMPPTCPConnection connection0 = connection.getConnection();

        File encryptedFile = new File(encryptedFilePath);

        QuareLioFile file = new QuareLioFile();

        String keyUid;
        try {
            // The hash of the encrypted file's content becomes the key UID that is attached to the
            // file and added to the result map.
            keyUid = Sha1Util.hash_file_output160_b16(encryptedFile); // compute the file hash
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            keyUid = null;
        }

        // the hash utility returns these error codes instead of a hash on failure
        if (keyUid.equals("ERIE9002") || keyUid.equals("ERHE9001") || keyUid.equals("ERHE9002")) {
            try {
                // The code is wrapped into the rethrown IOException's message, for example "Failed
                // to compute file hash: ERHE9001".
                throw new Exception(String.format("Failed to compute file hash: %s", keyUid));
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e.getMessage(), e);
            }
        }

        file.setKeyUid(keyUid);
        file.setDirId(dirId);
        file.setEncryptedFile(encryptedFile);


        uploadConnection = new Upload();

        String uploadMessage = uploadConnection.qloudUpload(connection0, uploaderQiid, guid, version, file, context);

        if (uploadMessage.equals("success")){
            qloudUploadMessage = uploadConnection.getTextOutputCallbackMessage();
            // Adds to the map returned by Upload in place, under the lowercase key keyuid.
            qloudUploadMessage.put("keyuid", keyUid);
        }

        // Reconnects only when the socket is still connected but no longer authenticated. A
        // dropped connection is left as it is.
        if ((connection.getConnection().isAuthenticated() == false) && (connection.getConnection().isConnected() == true)){
            connection.disconnect();
            connection.connect();
        }
        return uploadMessage;
    }

    public CompletableFuture<Map<String, Object>> repoUpload(Connection connection, IProgressListener iProgressListener,
                                                             String guid, String repoName, String repoId,
                                                             String ciidHash, String targetUserQiid, String filePath, int chunkSizeInKB,
                                                             String contentType, String encryptedFilePath, Context context){

        SystemProperties systemProps = new SystemProperties();
        String cryptoDirPath = systemProps.getCryptoDirPath(context);

        //write GUID
        String devIDFilePath = new File(cryptoDirPath, "h.txt").getAbsolutePath();
        // Unlike in qloudUpload, the boolean result of the GUID write is not checked here.
        writeGuidToFile(devIDFilePath, guid.getBytes());

        XMPPTCPConnection connection0 = connection.getConnection();

        File encryptedFile = new File(encryptedFilePath);

        QuareLioFile file = new QuareLioFile();

        // Only the encrypted file is set, with no key UID or directory id as in qloudUpload.
        file.setEncryptedFile(encryptedFile);

        // The future comes back at once. Progress is reported to iProgressListener, and
        // chunkSizeInKB is passed through unchanged.
        return uploadConnection.repoUpload(connection0, iProgressListener, repoName, repoId,
                ciidHash, targetUserQiid, filePath, chunkSizeInKB, contentType, file, context);

    }

    /**
     * Creates the file if absent and replaces its content with data. It returns false instead of
     * throwing on IOException, so each caller decides whether the failure is fatal.
     */
    private static boolean writeGuidToFile(String path, byte[] data){
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            try (FileOutputStream fop = new FileOutputStream(path)) {
                fop.write(data);
            }

            return true;
        } catch (IOException e) {
            System.out.println("Could not write guid to file. Fatal Error.");
            return false;
        }
    }

    public void cancelTask(){
        uploadConnection.cancelTask();
    }

    public Map<String, String> getQloudUploadTextOutputCallbackMessage(){
        // Returns null until a qloud upload has succeeded.
        return qloudUploadMessage == null ? null : qloudUploadMessage;
    }
}
