/*
 * Runs the account login step: before calling the connection's authenticate, it writes the given
 * guid bytes to h.txt in the crypto directory and has the device cache its information. On a
 * success result it keeps the connection's text-output callback message; on any other result it
 * disconnects and reconnects the connection before returning that result string. The message lives
 * in a static field shared by every instance, so getTextOutputCallbackMessage returns what the
 * last successful authenticate stored, or an empty string if none has.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class AuthenticationController {

    /**
     * Static, so it is shared by all instances and threads; it is written only after a successful
     * authenticate, and no code here clears it.
     */
    private static String message;
    public static String authenticate(String username, String password, String location, String credential, String guid, Connection connection, Context context) throws IOException, XMPPException, SmackException {
        SystemProperties systemProperties = new SystemProperties();
        String cryptoDir = systemProperties.getCryptoDirPath(context);
        File guidFile = new File(cryptoDir, "h.txt");
        // The guid file is written before anything else; a failed write aborts with IOException
        // before the device or the connection is used.
        if (!writeGuidToFile(guidFile.getAbsolutePath(), guid.getBytes())) {
            throw new IOException("Could not write guid to file.");
        }
        Device device = Device.getInstance(context);
        device.cacheDeviceInformation(context);
        Logger.error("Auth pass");
        String authMessage = connection.authenticate(username, password, location, credential);
        // Success is detected by an exact, case-sensitive match on the text the connection
        // returns; any other text takes the reconnect branch.
        if (authMessage.equals("Authentication Success")) {
            message = connection.getTextOutputCallbackMessage();
        } else {
            connection.disconnect();
            connection.connect();
        }
        return authMessage;
    }
    public String getTextOutputCallbackMessage() {
        if (message == null) {
            return "";
        }
        return message;
    }


    /**
     * Creates the file if absent, then overwrites it with data; an IOException from either step
     * becomes false rather than propagating, and the finally block closes the stream even when the
     * write fails.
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
}
