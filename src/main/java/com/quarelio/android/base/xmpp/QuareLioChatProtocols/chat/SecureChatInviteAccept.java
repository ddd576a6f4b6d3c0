/*
 * Sends a chat invite acceptance with a qiid and ciid hash to the plugin JID named in the
 * connection properties, then blocks the calling thread until the callback handler reports a CTAC
 * COMPLETE or error message, or until the connection's reply timeout passes. The handler and the
 * waiting method share the message, completion flag, error fields and replyReceived, and the
 * handler signals through chatInviteAcceptLock. The ciid taken from the success message is the
 * result.
 */
package com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.model.TextOutputCallback;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.base.xmpp.smack.providers.qi.ChatProvider;

import java.io.IOException;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.jid.EntityFullJid;

public class SecureChatInviteAccept {


    /**
     * Monitor for the handshake; replyReceived is only read and written while it is held.
     */
    private final Object chatInviteAcceptLock = new Object();
    private Context mContext;
    private CallbackHandler chatProviderCallbackHandler;
    private String message;
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    /**
     * Starts as "fail" and is set to "success" only on a CTAC COMPLETE message; chatInviteAccept
     * does not reset it.
     */
    private String chatInviteAcceptCompleted = "fail";
    private boolean replyReceived;
    private String errorCode;
    private String stackTrace;
    private static final String CTAC_COMPLETE = "CTAC COMPLETE";

    /**
     * Returns the ciid on success, an error text when the connection has no user, when waiting is
     * interrupted or when a SmackException or error reply occurs, or null when nothing was
     * recorded before the timeout.
     */
    public String chatInviteAccept(XMPPConnection connection, String qiid, String ciidHash, Context applicationContext) {
        ChatProvider chatProvider = new ChatProvider();
        this.mContext = applicationContext;

        XMPPConnectionPropertiesFile xmppConnectionPropertyFile = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(applicationContext);
        // The plugin JID from the properties file is the recipient of the request.
        String jidPlugin = xmppConnectionPropertyFile.getPluginJid();
        EntityFullJid jid;

        try {
            jid = connection.getUser();
        } catch (NullPointerException e) {
            return "User Jid is null as the user is not connected";
        }
        logger.info("Valid Jid for an active user " + connection.getUser());

        chatProviderCallbackHandler = createChatProviderCallbackHandler();
        logger.info("Sending chat invite accept request");

            try {
                // When jid is null, the request is still sent with a null sender.
                String from = null;
                if (jid != null) {
                    from = jid.toString();
                }
                // Clearing the flag and sending under the lock means a handler on another thread
                // cannot notify before this thread is waiting. A handler run on this thread during
                // the send re-enters the lock and ends the loop at once.
                synchronized (chatInviteAcceptLock) {
                    replyReceived = false;
                    chatProvider.chatInviteAccept(connection, from, jidPlugin, qiid, ciidHash, chatProviderCallbackHandler);
                    long deadline = System.currentTimeMillis() + connection.getReplyTimeout();
                    while (!replyReceived) {
                        // Remaining time is recomputed after each wake-up. Breaking at zero avoids
                        // wait(0), which has no limit.
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                        try {
                            chatInviteAcceptLock.wait(remaining);
                        } catch (InterruptedException e) {
                            logger.info("Exception occured at thread interrupt");
                            Thread.currentThread().interrupt();
                            return "Interrupted while waiting for chat invite accept reply";
                        }
                    }
                }

                if (!getChatInviteAcceptCompleted().equals("success")) {
                    String[] errorString = getError();
                    if (errorString != null) {
                        try {
                            // Thrown and caught only to format it as "code-java.lang.Throwable:
                            // trace".
                            throw new SmackException(errorString[0], new Throwable(errorString[1]));
                        } catch (SmackException smackException) {
                            return smackException.getMessage()+"-"+smackException.getCause().toString();
                        }
                    } else{
                        return null;
                    }
                } else {
                    // The text after the first '-' is the ciid: "CTAC COMPLETE-ab-cd" gives
                    // "ab-cd".
                    String ciid = message.split("-", 2)[1];
                    return ciid;
                }

            } catch (SmackException e) {
                e.printStackTrace();
                return e.getMessage();
            }
    }

    public String[] getError() {
        if (errorCode != null && stackTrace != null) {
            return new String[]{errorCode, stackTrace};
        } else {
            return null;
        }
    }

    public String getChatInviteAcceptCompleted() {
        return chatInviteAcceptCompleted;
    }

    public void setChatInviteAcceptCompleted(String chatInviteAcceptCompleted) {
        this.chatInviteAcceptCompleted = chatInviteAcceptCompleted;
    }

    public void setError(String errorCode, String stackTrace) {
        this.errorCode = errorCode;
        this.stackTrace = stackTrace;
    }

    /**
     * Information messages without CTAC COMPLETE are ignored. An unsupported callback throws
     * without setting replyReceived, so chatInviteAccept keeps waiting until its timeout.
     */
    private CallbackHandler createChatProviderCallbackHandler() {
        CallbackHandler chatProviderCallbackHandler = new CallbackHandler() {

            @Override
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof TextOutputCallback) {
                        TextOutputCallback callback = (TextOutputCallback) callbacks[i];
                        switch (callback.getMessageType()) {
                            case 0: // information
                                if (callback.getMessage().contains(CTAC_COMPLETE)) {
                                    message = callback.getMessage();
                                    setChatInviteAcceptCompleted("success");
                                    synchronized (chatInviteAcceptLock) {
                                        replyReceived = true;
                                        chatInviteAcceptLock.notify();
                                    }
                                    logger.info("Chat Invite Accept completed");
                                }
                                break;
                            case 2: // error
                                logger.info(callback.getMessage());
                                String message = callback.getMessage();
                                // Error texts are expected as "code - trace"; for example, "E2 -
                                // denied" stores "E2" and "denied".
                                String[] informs = message.split(" - ", 2);
                                setError(informs[0], informs[1]);
                                synchronized (chatInviteAcceptLock) {
                                    replyReceived = true;
                                    chatInviteAcceptLock.notify();
                                }
                                logger.info("chatInvite Accept failed");
                                break;
                        }
                    } else {
                        throw new UnsupportedCallbackException(callbacks[i], "This callback is currently unsupported");
                    }
                }
            }
        };
        return chatProviderCallbackHandler;
    }
}
