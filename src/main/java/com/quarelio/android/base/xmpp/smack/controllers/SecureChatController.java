/*
 * Runs the secure chat invite, invite-accept and chat-intent exchanges as AsyncTasks on the shared
 * thread-pool executor. Each static entry point blocks its caller for up to 30 seconds while it
 * waits. chatInvite returns the task's result string as the JID. chatInviteAccept and chatIntent
 * return nothing and report through EventBus instead: the accept task posts a ChatInviteEvent
 * built from a JSON result, and the intent task posts a ChatIntentEvent. If waiting fails,
 * chatInviteAccept posts a failure ChatInviteEvent itself, while chatIntent only logs the error.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.event.ChatIntentEvent;
import com.quarelio.android.base.event.ChatInviteEvent;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat.SecureChatIntent;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat.SecureChatInvite;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat.SecureChatInviteAccept;
import com.quarelio.android.base.xmpp.smack.model.Connection;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureChatController {
    public static String chatInvite(XMPPTCPConnection connection,
                                    String inviterQiid,
                                    String password,
                                    Context context) throws IOException, XMPPException, SmackException {
        String jid = null;
        ChatInviteTask sendChatInviteTask = new ChatInviteTask(inviterQiid, password, context, connection);
        try {
            // get with a 30000 ms bound blocks this thread. On interrupt, failure or timeout, null
            // is returned, and a timed-out task is not cancelled, so it keeps running.
            jid = sendChatInviteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        return jid;
    }

    public static void chatInviteAccept(Connection connection,
                                        String ciid,
                                        String inviteeQiid,
                                        String ciidHash,
                                        Context context) throws IOException, XMPPException, SmackException {
        // The task is given the Smack connection unwrapped from the app's Connection wrapper.
        ChatInviteAcceptTask chatInviteAcceptTask = new ChatInviteAcceptTask(inviteeQiid, ciid, ciidHash, context, connection.getConnection());
        try {
            chatInviteAcceptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // The exception message stands in as the result, with an empty output JID and no
            // intent to send. Listeners therefore receive the same event type as for a normal
            // reply.
            EventBus.getDefault().post(new ChatInviteEvent(e.getMessage(), inviteeQiid, ciidHash, "", false, ciid));
        }
    }

    public static void chatIntent(Connection connection, String ciidHash, String targetJid, String sourceQiid, String ciid) throws IOException, XMPPException, SmackException {
        // This overload always asks for the intent to be sent.
        chatIntent(connection, ciidHash, targetJid, sourceQiid, ciid, true);
    }

    public static void chatIntent(Connection connection, String ciidHash, String targetJid, String sourceQiid, String ciid, boolean send) throws IOException, XMPPException, SmackException {
        ChatIntentTask chatIntentTask = new ChatIntentTask(ciidHash, targetJid, sourceQiid, ciid, connection.getConnection(), send);
        try {
            chatIntentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Errors are only logged. A timed-out task is not cancelled, so its onPostExecute can
            // still post a ChatIntentEvent later.
            Logger.error("SecureChatController chatIntent error: " + e.getCause());
        }
    }

    /**
     * Its result is whatever SecureChatInvite.chatInvite returns, which chatInvite hands back to
     * its caller as the JID.
     */
    public static class ChatInviteTask extends AsyncTask<String, Void, String> {
        private String inviterQiid;
        private String password;
        private XMPPTCPConnection connection;
        private Context context;

        private SecureChatInvite secureChatConnection;

        public ChatInviteTask(String inviterQiid,
                              String password,
                              Context context,
                              XMPPTCPConnection connection) {
            this.inviterQiid = inviterQiid;
            this.password = password;
            this.connection = connection;
            this.context = context;
            secureChatConnection = new SecureChatInvite();
        }

        @Override
        protected String doInBackground(String... params) {
            return secureChatConnection.chatInvite(connection, inviterQiid, password, context);
        }

    }

    /**
     * Expects the accept call to return a JSON object with outputJid and sendChatIntent fields.
     */
    public static class ChatInviteAcceptTask extends AsyncTask<String, Void, String> {
        private String inviteeQiid;
        private String ciidHash;
        private String ciid;
        private Context context;
        private AbstractXMPPConnection connection;

        private SecureChatInviteAccept secureChatInviteAcceptConnection;

        public ChatInviteAcceptTask(String inviteeQiid,
                                    String ciid,
                                    String ciidHash,
                                    Context context,
                                    AbstractXMPPConnection connection) {
            this.inviteeQiid = inviteeQiid;
            this.ciid = ciid;
            this.connection = connection;
            this.context = context;
            this.ciidHash = ciidHash;

            secureChatInviteAcceptConnection = new SecureChatInviteAccept();
        }

        @Override
        protected String doInBackground(String... params) {
            return secureChatInviteAcceptConnection.chatInviteAccept(connection, ciid, inviteeQiid, context);
        }

        @Override
        protected void onPostExecute(String result) {
            // Both fields start null, so an event can still be built when parsing fails, and
            // Boolean.parseBoolean(null) gives false.
            String outputJid = null;
            String sendChatIntent = null;
            JSONObject resultObj;
            try{
                // For example, {"outputJid":"j","sendChatIntent":"true"} yields outputJid j and a
                // send flag of true. A non-JSON result, such as a plain error text, throws
                // JSONException instead.
                resultObj = new JSONObject(result);
                outputJid = resultObj.getString("outputJid");
                sendChatIntent = resultObj.getString("sendChatIntent");
            } catch(JSONException e) {
                // On a parse failure the raw result still goes out with whichever fields were read
                // before the error. The early return prevents a second post.
                EventBus.getDefault().post(new ChatInviteEvent(result, inviteeQiid, ciidHash, outputJid, Boolean.parseBoolean(sendChatIntent), ciid));
                return;
            }

            EventBus.getDefault().post(new ChatInviteEvent(result, inviteeQiid, ciidHash, outputJid, Boolean.parseBoolean(sendChatIntent), ciid));
        }
    }

    public static class ChatIntentTask extends AsyncTask<String, Void, String> {
        private String ciidHash;
        private String targetJid;
        private String sourceQiid;
        private String ciid;
        private AbstractXMPPConnection connection;
        /**
         * Tells SecureChatIntent whether to send the intent. The constructor always overwrites
         * this default.
         */
        private boolean send = true;

        private SecureChatIntent secureChatIntentConnection;

        public ChatIntentTask(String ciidHash,
                              String targetJid, String sourceQiid, String ciid,
                              AbstractXMPPConnection connection, boolean send) {
            this.ciidHash = ciidHash;
            this.targetJid = targetJid;
            this.sourceQiid = sourceQiid;
            this.connection = connection;
            secureChatIntentConnection = new SecureChatIntent();
            this.ciid = ciid;
            this.send = send;
        }

        @Override
        protected String doInBackground(String... params) {
            return secureChatIntentConnection.chatIntent(connection, ciidHash, targetJid, sourceQiid, ciid, send);
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.log("SecureChatController ChatIntent - result = " + result);
            // Posted on the main thread with the raw result and the target JID, so listeners can
            // match the reply to its chat.
            EventBus.getDefault().post(new ChatIntentEvent(result, targetJid));
        }
    }

}
