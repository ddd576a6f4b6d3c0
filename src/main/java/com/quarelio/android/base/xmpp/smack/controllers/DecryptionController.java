/*
 * Drives the decryption protocol with a fresh Decryption per call. getKey and decryptFile each
 * first write the guid to h.txt in the crypto directory and cache device information, then run the
 * matching Decryption call over the XMPP connection. On a "success" result the Decryption's
 * callback map is saved in the message field that getTextOutputCallbackMessage returns; it stays
 * null until some call succeeds. Afterwards, a connection left open but unauthenticated is
 * disconnected and connected again.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.protocols.Decryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class DecryptionController {

    /**
     * Shared by getKey and decryptFile: a later successful call replaces the map, and a failed
     * call leaves the earlier one in place.
     */
    private Map<String, String> message;

    public String getKey(String keyId, String guid, String qiServer, Context context, XMPPTCPConnection connection) throws IOException, XMPPException,
            SmackException {
        Decryption decryption = new Decryption();

        SystemProperties systemProperties = new SystemProperties();
        String cryptoDir = systemProperties.getCryptoDirPath(context);
        File guidFile = new File(cryptoDir, "h.txt");
        if (!writeGuidToFile(guidFile.getAbsolutePath(), guid.getBytes())) {
            throw new IOException("Could not write guid to file.");
        }
        Device device = Device.getInstance(context);
        device.cacheDeviceInformation(context);
        String genKeyMessage = decryption.obtainKey(connection, keyId, qiServer, guid, context);

        // On success the return value changes from the status word to the map's keyString entry. A
        // caller therefore gets either the key or a non-success status, or null if the map has no
        // keyString.
        if (genKeyMessage.equals("success")){
            message = decryption.getTextOutputCallbackMessage();
            genKeyMessage = message.get("keyString");
        }
        // If the exchange leaves the connection open but unauthenticated, it is reset by
        // reconnecting. An interrupted reconnect restores the interrupt flag and throws.
        if (!connection.isAuthenticated() && connection.isConnected()){
            connection.disconnect();
            try {
                connection.connect();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while reconnecting.");
            }
        }

        return genKeyMessage;
    }

    public String decryptFile(XMPPTCPConnection networkConnection, String deviceId, String guid, String location, String keyString, Context context) throws IOException, XMPPException, SmackException {
        Decryption decryption = new Decryption();
        // This local shadows the message field, which is why the callback map is assigned through
        // this.message below.
        String message = "";

        SystemProperties systemProperties = new SystemProperties();
        String cryptoDir = systemProperties.getCryptoDirPath(context);
        File guidFile = new File(cryptoDir, "h.txt");
        if (!writeGuidToFile(guidFile.getAbsolutePath(), guid.getBytes())) {
            throw new IOException("Could not write guid to file.");
        }
        Device device = Device.getInstance(context);
        device.cacheDeviceInformation(context);
        message = decryption.decryptFile(networkConnection, deviceId, guid, location, keyString, context);

        if (message.equals("success")){
            this.message = decryption.getTextOutputCallbackMessage();
        }
        // Same reset as in getKey: the interrupt flag is restored and the interruption is reported
        // as InterruptedIOException.
        if (!networkConnection.isAuthenticated() && networkConnection.isConnected()){
            networkConnection.disconnect();
            try {
                networkConnection.connect();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while reconnecting.");
            }
        }
        return message;
    }

    public Map<String, String> getTextOutputCallbackMessage() {
        return message;
    }

    /**
     * Creates the file if it is missing and overwrites it; an IOException is reported as false so
     * the callers can throw.
     */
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
     * Builds a new Decryption per call and needs neither the guid file nor the connection.
     */
    public String decryptMessage(String key, String cipherText) {
        return new Decryption().decryptMessage(key, cipherText);
    }

}
