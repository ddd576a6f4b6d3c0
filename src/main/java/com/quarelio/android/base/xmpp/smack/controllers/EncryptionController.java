/*
 * Drives the encryption protocol through one Encryption instance that is created with the
 * controller and reused by every call, so what it holds, such as the session id read after getKey,
 * is shared across getKey, encryptFile and encryptMessage. Both network calls first write the guid
 * to h.txt in the crypto directory and cache device information. On a "success" result they save
 * the Encryption's callback map, and they reconnect a connection left connected but
 * unauthenticated. getKey returns the session id rather than the status string.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.protocols.Encryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class EncryptionController {
    /**
     * Package-private; created once in the constructor and never replaced.
     */
    Encryption encryptionConnection;
    private Map<String, String> message;

    public EncryptionController() {
        encryptionConnection = new Encryption();
    }

    public String getKey(String qirispenServlet, String guid, XMPPTCPConnection networkConnection, Context context) throws IOException, XMPPException, SmackException {

        SystemProperties systemProperties = new SystemProperties();
        String cryptoDir = systemProperties.getCryptoDirPath(context);
        File guidFile = new File(cryptoDir, "h.txt");
        if (!writeGuidToFile(guidFile.getAbsolutePath(), guid.getBytes())) {
            throw new IOException("Could not write guid to file.");
        }
        Device device = Device.getInstance(context);
        device.cacheDeviceInformation(context);

        // This local shadows the field; only a "success" status updates the stored map.
        String message = encryptionConnection.generateKey(networkConnection, qirispenServlet, guid, context);
        if (message.equals("success")) {
            this.message = encryptionConnection.getTextOutputCallbackMessage();
        }

        // If the exchange leaves the connection open but unauthenticated, it is reset by
        // reconnecting. An interrupted reconnect restores the interrupt flag and throws.
        if (!networkConnection.isAuthenticated() && networkConnection.isConnected()){
            networkConnection.disconnect();
            try {
                networkConnection.connect();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while reconnecting.");
            }
        }

        // The session id is returned whatever the status was, so success shows only through
        // getTextOutputCallbackMessage, which is updated only on success.
        return encryptionConnection.getSessionId();
    }



    public String encryptFile(Connection connection, String qirispenServlet, String guid, String fileId, String publicKeyString, Context context) throws IOException, XMPPException, SmackException {

        SystemProperties systemProperties = new SystemProperties();
        String cryptoDir = systemProperties.getCryptoDirPath(context);
        File guidFile = new File(cryptoDir, "h.txt");
        if (!writeGuidToFile(guidFile.getAbsolutePath(), guid.getBytes())) {
            throw new IOException("Could not write guid to file.");
        }
        Device device = Device.getInstance(context);
        device.cacheDeviceInformation(context);

        XMPPTCPConnection networkConnection = connection.getConnection();
        String message = encryptionConnection.encryptFile(networkConnection, qirispenServlet, guid, fileId, publicKeyString, context);

        if (message.equals("success")){
            this.message = encryptionConnection.getTextOutputCallbackMessage();
        }

        // Unlike getKey, this reset calls the Connection wrapper's disconnect and connect instead
        // of the raw XMPPTCPConnection's.
        if (!connection.getConnection().isAuthenticated() && connection.getConnection().isConnected()){
            connection.disconnect();
            connection.connect();
        }

        return message;
    }

    /**
     * Both branches yield the field's value, so this returns null until some call has succeeded.
     */
    public Map<String, String> getTextOutputCallbackMessage() {
        if (message == null) {
            return null;
        }
        return message;
    }

    private static boolean writeGuidToFile(String file, byte[] data) {
        FileOutputStream oos;
        try {
            File guidFile = new File(file);
            if (!guidFile.exists()) {
                guidFile.createNewFile();
            }
            oos = new FileOutputStream(file);
            try {
                oos.write(data);
            } finally {
                oos.close();
            }
        } catch (IOException e) {
            System.out.println("Could not write guid to file. Fatal Error.");
            return false;
        }
        return true;
    }

    /**
     * Delegates to the shared Encryption instance, passing publicKeyString, nonce and plainText
     * through unchanged.
     */
    public String encryptMessage(String publicKeyString, byte[] nonce, String plainText) {
        return encryptionConnection.encryptMessage(publicKeyString, nonce, plainText);
    }
}
