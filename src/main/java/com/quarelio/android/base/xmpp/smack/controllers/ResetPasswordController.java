/*
 * Drives the two-step password reset and the password resend over a Connection. Step 1 and resend
 * run on the caller's connection. On success they keep the server's text-output callback message
 * for getTextOutputCallbackMessage, and they disconnect and reconnect afterwards whether or not
 * they succeed. Step 2 is reached only through ChatResetPassword. That task opens its own
 * Connection in the background, stores the new password hash on the User singleton on success and
 * posts a ChangePasswordEvent on the main thread.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.quarelio.android.base.event.ChangePasswordEvent;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class ResetPasswordController {
    /**
     * Holds the callback message from the last successful step 1 or resend. It stays null until
     * then, and a later failure keeps the earlier value.
     */
    private String message;

    public String resetPassword(Connection connection, String email) throws IOException, XMPPException, SmackException {
        String result = connection.resetPasswordStep1(email);
        if (result.equals("Reset Password Step 1 Success")) {
            message = connection.getTextOutputCallbackMessage();
        }
        connection.disconnect();
        // An exception from disconnect or connect propagates instead of the step 1 result.
        connection.connect();
        return result;
    }

    /**
     * It is static so the nested task can call it without a controller instance. A
     * NoSuchAlgorithmException while storing the hash is only printed and does not change the
     * returned result.
     */
    private static String resetPassword2(Connection connection, String email, String authCode, String newPass) throws IOException, XMPPException, SmackException{
        String result = connection.resetPasswordStep2(email, authCode, newPass);
        //store the new password hash on a successful step 2 of reset password
        if(result.equals("Reset Password Step 2 Success")){
            try{
                User.getInstance().setPassHash(newPass);
            } catch (NoSuchAlgorithmException e){
                e.printStackTrace();
            }
        }
        connection.disconnect();
        // This reconnect leaves a live connection that the task's finally block then disconnects.
        connection.connect();
        return result;
    }

    public String resendPassword(Connection connection, String email) throws IOException, XMPPException, SmackException {
        String result = connection.resendPassword(email);
        if (result.equals("Resend Password Success")) {
            message = connection.getTextOutputCallbackMessage();
        }
        connection.disconnect();
        connection.connect();
        return result;

    }

    public String getTextOutputCallbackMessage(){
        // Never returns null, because an unset message reads as an empty string.
        return message == null ? "" : message;
    }


    /**
     * The varargs passed to execute are ignored, and every input comes through the constructor.
     */
    public static class ChatResetPassword extends AsyncTask<String, Void, String> {
        private Connection mConnection;
        private String mEmail;
        private String mAuthcode;
        private String mNewPass;
        private Context mContext;

        public ChatResetPassword(String email, String authCode, String newPass, Context context){
            this.mAuthcode = authCode;
            this.mNewPass = newPass;
            this.mEmail = email;
            this.mContext = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            String msg="";

            mConnection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), mContext);
            try{
                // A failed connect is only printed. Step 2 is still attempted, and any exception
                // it throws is caught below.
                mConnection.connect();
            }catch(IOException | XMPPException | SmackException e){
                e.printStackTrace();
            }

            try {
                msg = resetPassword2(mConnection, mEmail, mAuthcode, mNewPass);

            } catch (IOException | XMPPException | SmackException e){
                e.printStackTrace();
            } finally {
                try {
                    // Disconnects in every case, so the task leaves no connection open behind it.
                    mConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stays empty when step 2 threw, which onPostExecute reports as failure.
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. Success means the exact step 2 success string, and the new
            // password is carried in the event either way.
            EventBus.getDefault().post(new ChangePasswordEvent(result.equals("Reset Password Step 2 Success"), mNewPass));
        }
    }
}
