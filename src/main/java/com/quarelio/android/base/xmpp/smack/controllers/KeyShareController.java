/*
 * Shares a key with recipients over XMPP. After writing the guid to h.txt in the crypto directory
 * and caching device information, it calls KeyShare for either a group or individual users. For a
 * group, recipientArray is passed to groupKeyShare as one string; otherwise it is split into
 * trimmed names. The KeyShare output map is stored for getOutputMessage, and a connection left
 * connected but unauthenticated is reset before the status string is returned.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.protocols.KeyShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class KeyShareController {

    /**
     * Replaced on every keyShare call that gets past the guid write, whatever the resulting
     * status.
     */
    private Map<String, String> message;

    public String keyShare(Connection connection, String keyId, String guid, String keyString, String recipientArray, boolean isEncrypted, boolean groupMsg, Context context) throws IOException, XMPPException, SmackException {

        SystemProperties systemProperties = new SystemProperties();
        String cryptoDir = systemProperties.getCryptoDirPath(context);
        File guidFile = new File(cryptoDir, "h.txt");
        if (!writeGuidToFile(guidFile.getAbsolutePath(), guid.getBytes())) {
            throw new IOException("Could not write guid to file.");
        }
        Device device = Device.getInstance(context);
        device.cacheDeviceInformation(context);

        XMPPTCPConnection networkConnection = connection.getConnection();
        KeyShare keyShare = new KeyShare();

        String outputMessage;


        if (groupMsg) {
            outputMessage = keyShare.groupKeyShare(networkConnection, keyId, guid, keyString, recipientArray, isEncrypted, context);
        } else {
            // Recipients arrive as a single ';'-separated string
            List<String> senderArray = Stream.of(recipientArray.split(";"))
                    .map(String::trim)
                    .collect(Collectors.toList());

            outputMessage = keyShare.keyShare(networkConnection, keyId, guid, keyString, senderArray, isEncrypted, context);
        }

        // Read regardless of outputMessage, so a failed share also overwrites the stored map.
        message = keyShare.getOutputMessage();

        if (!connection.getConnection().isAuthenticated() && connection.getConnection().isConnected()){
            connection.disconnect();
            connection.connect();
        }

        return outputMessage;
    }

    /**
     * Creates the file if it is missing and overwrites it; an IOException is reported as false so
     * keyShare can throw.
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
     * Returns null until the first keyShare call has reached KeyShare.
     */
    public Map<String, String> getOutputMessage() {
        return message;
    }
}
