/*
 * Drives a password change from the app. changePassword starts a ChangePasswordAsync on the
 * thread-pool executor and blocks for at most 60 seconds on its result. In the background the task
 * writes the GUID to h.txt, refreshes device information and runs the ChangePassword exchange,
 * cycling the connection if it is left connected but unauthenticated. On the main thread the task
 * then stores the new password hash and disconnects on success, and posts a ChangePasswordEvent
 * for either outcome.
 */
package com.quarelio.android.base.xmpp.smack.controllers.changepassword;

import android.content.Context;
import android.os.AsyncTask;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.event.ChangePasswordEvent;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.models.Session;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class ChangePasswordController {
    private String message;
    /**
     * One ChangePassword instance serves every request from this controller, so its state reflects
     * the latest call.
     */
    ChangePassword changePasswordConnection;

    public ChangePasswordController(){
        changePasswordConnection = new ChangePassword();
    }

    public void changePassword(XMPPTCPConnection mConnection, String oldPass, String newPass, Context mContext){
        try {
            // The result of get is discarded; the outcome reaches listeners only through the event
            // posted in onPostExecute. A timeout ends this wait but does not cancel the task.
            new ChangePasswordAsync(mConnection, oldPass, newPass, mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(60 * 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    private String changePasswordReq(XMPPTCPConnection connection,
                                     String oldPassword,
                                     String newPassword,
                                     Context context) {

        SystemProperties systemProperties = new SystemProperties();
        String cryptoDir =  systemProperties.getCryptoDirPath(context);

        // The GUID comes from the crypto directory and is written to h.txt before any network
        // request; if that write fails, nothing is sent and "fail" is returned.
        String guid = CryptoFile.getGuid(systemProperties.getCryptoDirPath(context));
        if (!writeGuidToFile(new File(cryptoDir, "h.txt").getAbsolutePath(), guid.getBytes())) {
            return "fail";
        }

        // Refreshes the device cache before ChangePassword reads device details for the metadata.
        Device.getInstance(context).cacheDeviceInformation(context);

        String changePasswordResult = this.changePasswordConnection.changePassword(connection,
                oldPassword,
                newPassword,
                guid,
                context);

        // The callback message is copied only on success; otherwise message keeps whatever an
        // earlier call left.
        if(changePasswordResult.equals("success")){
            message = changePasswordConnection.getTextOutputCallbackMessage();
        }

        // If the session is still connected but no longer authenticated, the connection is cycled.
        // Reconnect failures are only printed; an interrupt also restores the interrupt flag.
        if(!connection.isAuthenticated() && connection.isConnected()){
            connection.disconnect();
            try {
                connection.connect();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (XMPPException | IOException | SmackException e) {
                e.printStackTrace();
            }
        }

        return changePasswordResult;
    }

    /**
     * Returns an empty string when no successful call has stored a message.
     */
    public String getTextOutputCallbackMessage(){
        return message == null ? "" : message;
    }

    /**
     * Returns false on any I/O error; the stream is closed by try-with-resources.
     */
    private static boolean writeGuidToFile(String filename, byte[] fileData){
        try {
            File file = new File(filename);
            if(!file.exists()){
                file.createNewFile();
            }

            try (FileOutputStream fos = new FileOutputStream(filename)) {
                fos.write(fileData);
            }
            return true;
        } catch (IOException e) {
            System.out.println("Could not write guid to file. Fatal Error.");
            return false;
        }
    }

    /**
     * An inner class, so each task calls the enclosing controller's changePasswordReq and shares
     * its ChangePassword instance.
     */
    public class ChangePasswordAsync extends AsyncTask<String, Void, String> {

        private Context context;
        private XMPPTCPConnection mConnection;
        private String oldPass;
        private String newPass;


        public ChangePasswordAsync(XMPPTCPConnection conn, String oldPass, String newPass, Context context) {
            this.context = context;
            this.mConnection = conn;
            this.oldPass = oldPass;
            this.newPass = newPass;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            return changePasswordReq(mConnection, oldPass, newPass, context);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            Logger.error("ChangePasswordResult = " + result);
            ChangePasswordEvent changePasswordEvent;
            // Any result other than exactly "success", including error text, posts a failed event
            // with an empty password.
            if("success".equals(result)){
                changePasswordEvent = new ChangePasswordEvent(true, newPass);
                try {
                    User.getInstance().setPassHash(newPass);
                    Session.getInstance().setPassHash(newPass);
                    // The hash is saved under the user's email followed by passHash, so an email
                    // value x gives the key xpassHash.
                    SharedPreferencesManager.getSharedPreferences(context).saveStringValue(User.getInstance().getEmail() + "passHash", User.getInstance().getPassHash());

                    // onPostExecute runs on the main thread, so the disconnect is done on a
                    // separate thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mConnection.disconnect();
                        }
                    }).start();
                } catch (NoSuchAlgorithmException | IOException e) {
                    // If storing the hash fails, the exception is printed and the success event is
                    // still posted.
                    e.printStackTrace();
                }
            }else {
                changePasswordEvent = new ChangePasswordEvent(false, "");
            }
            EventBus.getDefault().post(changePasswordEvent);
        }
    }
}
