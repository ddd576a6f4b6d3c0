/*
 * Registers this device and user with the server over a Connection and keeps the registration
 * files in the app's crypto directory in step with it. register first clears the stored crypto
 * files when the email differs from the stored one. It then records the auth code on the User
 * singleton, writes the GUID file and caches device information before it connects and registers.
 * The email file is written only on the "Registration Success" reply. Whatever the reply, the
 * connection is then disconnected and reconnected before the server message is returned.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class RegistrationController {

    public static String register(String email, String guid, Connection connection, Context context,
                                  String authCode) throws IOException, XMPPException, SmackException  {

        SystemProperties systemProps = new SystemProperties();
        String cryptoDirPath = systemProps.getCryptoDirPath(context);

        //if the stored email differs from this one, delete the stored crypto files
        if (!email.equalsIgnoreCase(CryptoFile.getEmail(cryptoDirPath)))
        {
            CryptoFile.deleteCryptoFiles(cryptoDirPath);
        }

        // The auth code goes onto the process-wide User singleton instead of being passed to
        // connection.register.
        User.getInstance().setAuthCode(authCode);

        //write GUID
        String devIDFilePath = new File(cryptoDirPath, "h.txt").getAbsolutePath();
        // A failed GUID write aborts with an IOException before any connection is opened.
        if (!writeGuidToFile(devIDFilePath, guid.getBytes())) {
            throw new IOException("Could not write the GUID file");
        }

        //query device information
        Device device = Device.getInstance(context);
        device.cacheDeviceInformation(context);

        //open connection
        connection.connect();
        String message = connection.register(email);

        // Any other reply, even one differing only in case, skips the email write, but the message
        // is still returned to the caller.
        if (message.equals("Registration Success")) {
            //write email
            String emailFilePath = new File(cryptoDirPath, "g.txt").getAbsolutePath();
            // A failure here is only printed, and the registration result is still returned.
            if (writeGuidToFile(emailFilePath, email.getBytes()) == false) {
                System.out.println("Failed to write the email to the file after successful registration");
            }
        }

        // This reconnect runs whatever the reply was, and an exception from it replaces the
        // returned message.
        connection.disconnect();
        connection.connect();
        return message;

    }

    /**
     * Creates the file if absent and replaces its content with data. It returns false instead of
     * throwing on IOException, so each caller decides whether the failure is fatal. It also writes
     * bytes other than a GUID, such as the email.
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

}
