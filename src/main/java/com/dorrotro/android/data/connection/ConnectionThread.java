/*
 * Brings one account's chat connection up on a background thread and then resumes its chats.
 * createNewThread builds a daemon thread at minimum priority. With a network it runs
 * connectAndLogin; without one it sets the item's state to waiting. start launches that thread,
 * first replacing it if it has terminated. Unless the connection is already connected and
 * authenticated, connectAndLogin reads stored credentials and runs a registration request and then
 * an authentication request on the shared pool, waiting up to 60 seconds for each. Once
 * authenticated, pending chat messages are sent and room chats are rejoined with a presence.
 */
package com.dorrotro.android.data.connection;

import android.content.Context;
import android.support.annotation.NonNull;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.network.ChatAuthenticationRequest;
import com.quarelio.android.base.network.ChatRegistrationRequest;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.data.extension.muc.MUCManager;
import com.dorrotro.android.data.extension.muc.RoomChat;
import com.dorrotro.android.data.log.AndroidLoggingHandler;
import com.dorrotro.android.data.message.AbstractChat;
import com.dorrotro.android.data.message.MessageManager;
import com.dorrotro.quarelio.OnAccountDeactivatedListener;

import de.measite.minidns.AbstractDNSClient;
import de.measite.minidns.DNSClient;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.DNSUtil;

public class ConnectionThread {

    /**
     * Gets the state updates, and after a successful authentication it also receives the
     * connection and its listeners.
     */
    @NonNull
    final ConnectionItem connectionItem;

    /**
     * Each instance has its own connection thread, and creating a new one interrupts only the
     * thread this instance made before.
     */
    private Thread thread;

    /**
     * Runs the registration and authentication requests, each of which is then awaited by the
     * connection thread.
     */
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * Its underlying XMPP connection is checked for connected and authenticated state, and its
     * getError array decides the outcome of authentication.
     */
    private final Connection connection;

    public ConnectionThread(@NonNull Connection connection, @NonNull ConnectionItem connectionItem) {

        this.connection = connection;
        this.connectionItem = connectionItem;

        BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(80);
        // New tasks go to the queue once all 60 core threads are busy. Threads 61 to 80 are
        // created only when the 80-slot queue is full, and beyond that the executor's default
        // policy rejects the task.
        this.threadPoolExecutor = new ThreadPoolExecutor(60, 80, 60, TimeUnit.SECONDS, taskQueue);
        // The thread is only created here, so start() must be called to begin connecting.
        createNewThread();

    }

    /**
     * Builds the thread that makes one connect attempt and then ends, so each retry needs a fresh
     * thread.
     */
    private void createNewThread() {

        Logger.error("Connection Thread -Creating new connection thread");

        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (NetworkManager.isNetworkAvailable()) {
                    connectAndLogin();
                } else {
                    connectionItem.updateState(ConnectionState.waiting);
                    Logger.error("Connection Thread - No network connection");
                }
            }
        }, "Connection thread for " + connectionItem.getAccount());
        thread.setPriority(Thread.MIN_PRIORITY);
        // As a daemon, this thread does not keep the process alive while it is blocked waiting on
        // a request.
        thread.setDaemon(true);

    }

    /**
     * Returns true only if this call started a thread. A thread that has finished is replaced and
     * started. A thread that is running, blocked or waiting is left alone and false is returned.
     */
    boolean start() {

        if (thread.getState() == Thread.State.TERMINATED) {
            Logger.error("Connection Thread - Connection thread is finished, creating new one...");
            createNewThread();
        }

        if (thread.getState() == Thread.State.NEW) {
            // Not started
            Logger.error("Connection Thread - Connection thread is new, starting...");
            thread.start();
            return true;
        }
        Logger.error("Connection Thread - Connection thread is running already");

        return false;
    }

    public void stop() {
        // This only sets the interrupt flag and does not wait. A wait in Future.get on this thread
        // then throws InterruptedException.
        thread.interrupt();
    }

    void connectAndLogin() {

        // Drops cancelled tasks still sitting in the pool's queue before new requests are
        // submitted.
        threadPoolExecutor.purge();

        Logger.error("ConnectionThread Connect and login");

        final AndroidLoggingHandler handler = new AndroidLoggingHandler();
        // Routes java.util.logging output to the handler, and the levels below make the Smack
        // connection and minidns classes log everything.
        AndroidLoggingHandler.reset(handler);

        java.util.logging.Logger.getLogger(XMPPTCPConnection.class.getName()).setLevel(Level.FINEST);
        java.util.logging.Logger.getLogger(AbstractDNSClient.class.getName()).setLevel(Level.FINEST);
        java.util.logging.Logger.getLogger(AbstractXMPPConnection.class.getName()).setLevel(Level.FINEST);
        java.util.logging.Logger.getLogger(DNSUtil.class.getName()).setLevel(Level.FINEST);

        // Replace minidns' own Android lookup with this package's implementation
        DNSClient.removeDNSServerLookupMechanism(de.measite.minidns.dnsserverlookup.AndroidUsingExec.INSTANCE);
        DNSClient.addDnsServerLookupMechanism(AndroidUsingExec.INSTANCE);

        Logger.error("Connection Thread - Trying to connect and login...");

        // If the connection is already connected and authenticated, no credentials are read and no
        // requests are sent.
        if (connection.getConnection().isConnected() && connection.getConnection().isAuthenticated()) {
            connectionItem.updateState(ConnectionState.connected);
            Logger.error("Connection Thread - Already authenticated");
        } else {
            Logger.error("Connection Thread - isConnected? " + connection.getConnection().isConnected() + " isAuth? " + connection.getConnection().isAuthenticated());

            Context context = Application.getInstance().getApplicationContext();

            String email = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue("prefEmail");
            String mainPass = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue("authCodePref");
            // The password hash is stored under the email plus "passHash" and is put into the
            // connection settings before any request runs.
            String password = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(email + "passHash");
            connectionItem.getConnectionSettings().setPassword(password);
            // A login attempt is made only when the stored auth code is non-empty. Otherwise this
            // thread ends without trying to log in.
            if (mainPass != null && mainPass.length() > 0) {
                performChatRegistration(email, mainPass, false);
            }
        }

        // This is checked again after the attempt, so chats resume both when the connection was
        // already authenticated and when this run authenticated it.
        if (connection.getConnection().isAuthenticated()) {
            for (AbstractChat chat : MessageManager.getInstance().getChats()) {
                chat.sendMessages();

                // Room chats are rejoined, with the join flag false, and then announce
                // availability with a presence.
                if (chat instanceof RoomChat) {
                    MUCManager.getInstance().joinRoom(chat.getAccount(), chat.getUser().getBareJid().asEntityBareJidOrThrow(), false);
                    sendMucPresence(chat.getAccount(), chat.getUser());
                }
            }
        }

        Logger.error("Connection Thread -Connection thread finished");

    }

    /**
     * Chains registration into authentication. Errors in setting the password hash are printed and
     * the registration still goes ahead.
     */
    private void performChatRegistration(String email, String mainPass, boolean force) {

        Context context = Application.getInstance().getApplicationContext();
        String username = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(email + "prefUsername");
        String password = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(email + "passHash");
        Logger.error("ConnectionThread email = " + email);
        if (password != null && password.length() > 0) {
            try {
                User.getInstance().setPassHash(password);
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        try {
            // The caller passes only a non-empty mainPass, so the fallback read of the stored auth
            // code applies only to other callers.
            ChatRegistrationRequest chatRegistrationResponse = new ChatRegistrationRequest(email, mainPass.length() > 0 ? mainPass : SharedPreferencesManager.getSharedPreferences(context).restoreStringValue("authCodePref"), context, connection, force);
            // Blocks the connection thread for up to 60000 ms while the request runs on the pool.
            String chatRegResult = (String) chatRegistrationResponse.executeOnExecutor(threadPoolExecutor).get(60000, TimeUnit.MILLISECONDS);
            // Only the exact result "Registration Success" with a stored hash moves on to
            // authentication, and the auth code is passed as an empty string.
            if ("Registration Success".equals(chatRegResult) && password != null) {
                performChatAuthentication(username, email, password, "");

            } else {
                // This sets the interrupt flag on this instance's thread. Control then returns to
                // connectAndLogin, which skips the chat steps if not authenticated.
                thread.interrupt();
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Logger.error("ChatRegistrationRequest failed " + e.getMessage());
            thread.interrupt();
        }

    }

    /**
     * Runs the authentication request and acts on its result together with the connection's error
     * array.
     */
    private void performChatAuthentication(String username, String email, String passHash, String authCode) {

        Context context = Application.getInstance().getApplicationContext();
        try {
            ChatAuthenticationRequest chatAuthenticationResponse = new ChatAuthenticationRequest(username, email, passHash, context, connection, authCode);
            String chatAuthResult = (String) chatAuthenticationResponse.executeOnExecutor(threadPoolExecutor).get(60000, TimeUnit.MILLISECONDS);

            Logger.error("ConnectionThread ChatAuthentication Result: " + chatAuthResult);

            // If the first error entry equals this specific code, every registered
            // OnAccountDeactivatedListener gets that code. The state is not changed and the
            // connection is kept.
            if ((connection.getError() != null && connection.getError()[0] != null && connection.getError()[0].equals("ERVL7002"))) {
                Logger.error("ConnectionThread: Error reconnecting 1: " + connection.getError());

                for (OnAccountDeactivatedListener listener : Application.getInstance().getUIListeners(OnAccountDeactivatedListener.class)) {
                    listener.onAccountDeactivated(connection.getError()[0]);
                }


            } else if (connection.getError() == null && "Authentication Success".equals(chatAuthResult)) {

                connectionItem.setConnection(connection);

                connectionItem.addConnectionListeners();

                connectionItem.updateState(ConnectionState.connected);

            } else {
                // An error or any other result, a refused login among them, stops the thread and
                // drops the connection.
                stop();
                connection.disconnect();
                Logger.error("ConnectionThread: Error reconnecting 2: " + connection.getError());
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // A failed, interrupted or timed-out request is handled like a refused login: the
            // thread is interrupted and the connection is dropped.
            thread.interrupt();
            connection.disconnect();
            Logger.error("ConnectionThread ChatAuthenticationRequest failed " + e.getMessage() + " " + e.getCause());
        }

    }

    /**
     * Adds the user's first name as the resource, so "room@host" with first name "Ann" becomes
     * "room@host/Ann". If that JID cannot be built, the presence goes to the bare JID. The
     * presence is sent only if the account exists, and send errors are printed, not thrown.
     */
    public void sendMucPresence(AccountJid accountJid, UserJid userJid) {

        try {
            userJid = UserJid.from(userJid.toString() + "/" + User.getInstance().getFirstName());

        } catch (UserJid.UserJidCreateException e) {
            e.printStackTrace();
        }
        Presence presence = new Presence(userJid.getJid(), Presence.Type.available);

        if (AccountManager.getInstance().getAccount(accountJid) != null) {
            presence.setFrom(accountJid.getFullJid());

            XMPPTCPConnection xmpptcpConnection = AccountManager.getInstance().getAccount(accountJid).getConnection();

            try {
                xmpptcpConnection.sendStanza(presence);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public String toString() {
        // Gives the class name and account, for example "ConnectionThread: " followed by the
        // account.
        return getClass().getSimpleName() + ": " + connectionItem.getAccount();
    }

}
