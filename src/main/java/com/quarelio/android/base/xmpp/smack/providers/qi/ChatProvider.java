/*
 * Runs one-to-one and group chat exchanges over an XMPP connection. Each public request method
 * stores the connection and the caller's handler, builds a value map, and lets a new
 * ChatIQListener start a request for its flow. It then registers that listener under a filter
 * keyed by the request's stanza id and sends the IQ. Replies come back through a reply handler
 * built by createChatiqListenerCallbackHandler. That handler forwards recognised text messages to
 * the stored caller handler and unregisters the listener once a flow ends. The connection,
 * listener and handler fields hold only the latest exchange, so each new request replaces what
 * earlier ones set.
 */
package com.quarelio.android.base.xmpp.smack.providers.qi;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.model.TextOutputCallback;
import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQFilter;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class ChatProvider {
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());

    /**
     * These markers are looked for inside reply messages by substring. The reply handler tests
     * them in a fixed order, so a message holding two markers takes the first branch that matches.
     */
    private static final String CTIV_COMPLETE = "CTIV COMPLETE";
    private static final String CTIV_ERROR = "CTIV ERROR";
    private static final String CTAC_COMPLETE = "CTAC COMPLETE";
    private static final String CTAC_ERROR = "CTAC ERROR";
    private static final String CTIT_COMPLETE = "CTIT COMPLETE";
    private static final String CTIT_ERROR = "CTIT ERROR";
    private static final String CTIT_HASH = "CTIT HASH";
    private static final String CTIT_HASH_ERROR = "CTIT HASH ERROR";

    /**
     * The group flow markers are matched the same way. The error markers are written with an
     * underscore, unlike the completion markers, and a reply matches only if it holds exactly that
     * text.
     */
    private static final String GTIV_COMPLETE = "GTIV COMPLETE";
    private static final String GTIV_ERROR = "GTIV_ERROR";
    private static final String GTAC_COMPLETE = "GTAC COMPLETE";
    private static final String GTAC_ERROR = "GTAC_ERROR";
    private static final String GTIZ_COMPLETE = "GTIZ COMPLETE";
    private static final String GTIZ_ERROR = "GTIZ_ERROR";

    /**
     * Holds the listener of the most recent exchange. Every request method and addChatIQListener
     * set it, and chatIntentResult and the reply handler read it.
     */
    private ChatIQListener chatiqListener;
    private XMPPConnection connection;

    /**
     * Holds the caller's handler, which receives forwarded reply callbacks. Each request method
     * and setCallbackHandler replace it.
     */
    private CallbackHandler callbackHandler;

    /**
     * Starts a CTIV exchange carrying the qiid, with the user as inviter. The reply reaches
     * callbackHandler through the shared reply handler.
     */
    public void chatInvite(final XMPPConnection connection,
                           final String userJid,
                           final String token,
                           final String qiid,
                           CallbackHandler callbackHandler)
        throws SmackException {
        logger.info("userJid: " + userJid);
        this.connection = connection;
        this.callbackHandler = callbackHandler;
        Map<String, Object> values = new HashMap<>();
        values.put("qiid", qiid);
        values.put("inviterJid", userJid);

        CallbackHandler handler = createChatiqListenerCallbackHandler();

        chatiqListener = new ChatIQListener(connection, handler);
        IQ iq = chatiqListener.startRequest(Flow.CTIV, values, userJid, token);

        // The listener is registered before sending so that a reply arriving during sendStanza is
        // still caught by the filter on this request's stanza id.
        connection.addSyncStanzaListener(chatiqListener, new ChatIQFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            connection.removeSyncStanzaListener(chatiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            connection.removeSyncStanzaListener(chatiqListener);
            throw e;
        }
    }

    /**
     * Follows the same pattern as chatInvite for the CTAC flow. The intent argument is sent under
     * the ciid key, and the user under inputJid.
     */
    public void chatInviteAccept(final XMPPConnection connection, final String userJid, final String token, final String intent,
                                 final String qiid, CallbackHandler callbackHandler)
        throws SmackException {
        logger.info("userJid: " + userJid);
        this.connection = connection;
        this.callbackHandler = callbackHandler;
        Map<String, Object> values = new HashMap<>();
        values.put("ciid", intent);
        values.put("qiid", qiid);
        values.put("inputJid", userJid);

        CallbackHandler handler = createChatiqListenerCallbackHandler();

        chatiqListener = new ChatIQListener(connection, handler);
        IQ iq = chatiqListener.startRequest(Flow.CTAC, values, userJid, token);

        connection.addSyncStanzaListener(chatiqListener, new ChatIQFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            connection.removeSyncStanzaListener(chatiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            connection.removeSyncStanzaListener(chatiqListener);
            throw e;
        }
    }

    /**
     * Convenience form that always sends the request.
     */
    public void chatIntent(final AbstractXMPPConnection connection, final String userJid, final String token,
                           final String intenthash, final String qiid, final String intent,
                           CallbackHandler cbHandler) throws SmackException {
        chatIntent(connection, userJid, token, intenthash, qiid, intent, cbHandler, true);
    }

    /**
     * Starts a CTIT exchange keyed by intenthash instead of the listener's own id. The hash
     * becomes both the IQ's stanza id and the filter key, so a reply is matched by that hash. With
     * sendit false, the listener is registered and the IQ built, but nothing is sent, so the
     * listener just waits for a stanza carrying the hash.
     */
    public void chatIntent(final AbstractXMPPConnection connection, final String userJid, final String token,
                           final String intenthash, final String qiid, final String intent,
                           CallbackHandler cbHandler, boolean sendit) throws SmackException {
        this.connection = connection;
        logger.info("userJid: " + userJid);
        Map<String, Object> values = new HashMap<>();
        values.put("ciidHash", intenthash);
        values.put("qiid", qiid);
        values.put("inviteeJid", userJid);
        values.put("ciid", intent);

        this.callbackHandler = cbHandler;

        CallbackHandler handler = createChatiqListenerCallbackHandler();

        chatiqListener = new ChatIQListener(connection, handler);
        IQ iq = chatiqListener.startRequest(Flow.CTIT, values, userJid, token);
        // This overrides the id that startRequest gave the IQ. The filter below uses the same
        // hash, so the two must change together.
        iq.setStanzaId(intenthash);

        connection.addSyncStanzaListener(chatiqListener, new ChatIQFilter(intenthash));
        try {
            // Switches the connection so that later outgoing stanzas carry the user's full JID as
            // sender. The setting stays on the connection after this call, whether or not the IQ
            // is sent.
            connection.setFromMode(XMPPConnection.FromMode.USER);
            if (sendit) {
                connection.sendStanza(iq);
            }
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            connection.removeSyncStanzaListener(chatiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            connection.removeSyncStanzaListener(chatiqListener);
            throw e;
        }
    }

    /**
     * Sends a chat intent result through the listener of the latest exchange, so a request method
     * or addChatIQListener must have run on this instance first. It registers and removes no
     * listener itself.
     */
    public void chatIntentResult(String result, String userJid, String intent, String hash, String qiid,
                                 String callbackId, Context context) throws SmackException {

        logger.info("userJid: " + userJid);
        logger.info("result:" + result);

        chatiqListener.sendChatIntentResult(userJid, intent, hash, result, qiid);
    }

    /**
     * Starts a GTIV exchange that sends the group name, and groupns under groupJid, with the user
     * as inviter.
     */
    public void groupChatInvite(final XMPPConnection connection,
                                final String userJid,
                                final String token,
                                final String groupname,
                                final String groupns,
                                final String qiid,
                                CallbackHandler callbackHandler)
        throws SmackException {
        logger.info("userJid: " + userJid);
        this.connection = connection;
        this.callbackHandler = callbackHandler;
        Map<String, Object> values = new HashMap<>();
        values.put("qiid", qiid);
        values.put("inviterJid", userJid);
        values.put("name", groupname);
        values.put("groupJid", groupns);

        CallbackHandler handler = createChatiqListenerCallbackHandler();

        chatiqListener = new ChatIQListener(connection, handler);
        IQ iq = chatiqListener.startRequest(Flow.GTIV, values, userJid, token);

        connection.addSyncStanzaListener(chatiqListener, new ChatIQFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            connection.removeSyncStanzaListener(chatiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            connection.removeSyncStanzaListener(chatiqListener);
            throw e;
        }
    }

    /**
     * Starts a GTAC exchange for the given giid and qiid. The user JID goes only to startRequest,
     * not into the values.
     */
    public void groupChatAccept(final XMPPConnection connection,
                                final String userJid,
                                final String token,
                                final String giid,
                                final String qiid, CallbackHandler callbackHandler)
        throws SmackException {
        logger.info("userJid: " + userJid);
        this.connection = connection;
        this.callbackHandler = callbackHandler;
        Map<String, Object> values = new HashMap<>();
        values.put("qiid", qiid);
        values.put("giid", giid);

        CallbackHandler handler = createChatiqListenerCallbackHandler();

        chatiqListener = new ChatIQListener(connection, handler);
        IQ iq = chatiqListener.startRequest(Flow.GTAC, values, userJid, token);

        connection.addSyncStanzaListener(chatiqListener, new ChatIQFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            connection.removeSyncStanzaListener(chatiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            connection.removeSyncStanzaListener(chatiqListener);
            throw e;
        }
    }

    /**
     * Starts a GTIZ exchange on the same pattern, adding groupCode to the giid and qiid.
     */
    public void groupChatInitialized(final XMPPConnection connection,
                                     final String userJid,
                                     final String token,
                                     final String giid,
                                     final String groupCode,
                                     final String qiid, CallbackHandler callbackHandler)
        throws SmackException {
        logger.info("userJid: " + userJid);
        this.connection = connection;
        this.callbackHandler = callbackHandler;
        Map<String, Object> values = new HashMap<>();
        values.put("qiid", qiid);
        values.put("giid", giid);
        values.put("groupCode", groupCode);

        CallbackHandler handler = createChatiqListenerCallbackHandler();

        chatiqListener = new ChatIQListener(connection, handler);
        IQ iq = chatiqListener.startRequest(Flow.GTIZ, values, userJid, token);

        connection.addSyncStanzaListener(chatiqListener, new ChatIQFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            connection.removeSyncStanzaListener(chatiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            connection.removeSyncStanzaListener(chatiqListener);
            throw e;
        }
    }

    /**
     * Builds the reply handler that every exchange uses. It reads the connection and
     * callbackHandler fields when a reply arrives, not when it is built, so it reaches whatever
     * handler the latest call stored.
     */
    private CallbackHandler createChatiqListenerCallbackHandler() {
        return new CallbackHandler() {
            @Override
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                // The listener of this reply: forwarding it can start the next exchange, which sets the field anew.
                ChatIQListener chatiqListener = ChatProvider.this.chatiqListener;
                // Callbacks are handled in array order. A callback that is not a
                // TextOutputCallback throws, after any earlier entries have already been
                // forwarded.
                for (int i = 0; i < callbacks.length; i++) {
                    if (!(callbacks[i] instanceof TextOutputCallback)) {
                        throw new UnsupportedCallbackException(callbacks[i], "This callback is currently unsupported");
                    }
                    TextOutputCallback callback = (TextOutputCallback) callbacks[i];
                    logger.finer("Received from ChatIQListener: " + callback.getMessage());

                    // For type 0, the message is forwarded and the listener unregistered only when
                    // a completion marker is found, so an unrecognised type 0 message is dropped
                    // while the listener keeps waiting. Type 1 and any other unlisted type are
                    // ignored, and type 2 is always forwarded and always unregisters.
                    switch (callback.getMessageType()) {
                        case 0:
                            if (callback.getMessage().contains(CTIV_COMPLETE)) {
                                logger.finer("Chat Invite completed");
                                callbackHandler.handle(new Callback[]{callback});
                                connection.removeSyncStanzaListener(chatiqListener);
                            } else if (callback.getMessage().contains(CTAC_COMPLETE)) {
                                logger.finer("Chat Invite Accept completed");
                                callbackHandler.handle(new Callback[]{callback});
                                connection.removeSyncStanzaListener(chatiqListener);
                            } else if (callback.getMessage().contains(CTIT_COMPLETE)) {
                                logger.finer("Chat Intent completed");
                                callbackHandler.handle(new Callback[]{callback});
                                connection.removeSyncStanzaListener(chatiqListener);
                            } else if (callback.getMessage().contains(CTIT_HASH)) {
                                logger.finer("Chat Intent hash received");
                                callbackHandler.handle(new Callback[]{callback});
                                connection.removeSyncStanzaListener(chatiqListener);
                            } else if (callback.getMessage().contains(GTIV_COMPLETE)) {
                                logger.info("Group Chat Invite completed");
                                callbackHandler.handle(new Callback[]{callback});
                                connection.removeSyncStanzaListener(chatiqListener);
                            } else if (callback.getMessage().contains(GTAC_COMPLETE)) {
                                logger.info("Group Chat Accept completed");
                                callbackHandler.handle(new Callback[]{callback});
                                connection.removeSyncStanzaListener(chatiqListener);
                            } else if (callback.getMessage().contains(GTIZ_COMPLETE)) {
                                logger.info("Group Chat Initialized completed");
                                callbackHandler.handle(new Callback[]{callback});
                                connection.removeSyncStanzaListener(chatiqListener);
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            // CTIT ERROR is not a substring of CTIT HASH ERROR, so each CTIT error
                            // reaches its own branch. The branches forward the same callback and
                            // differ only in the log line.
                            if (callback.getMessage().contains(CTIV_ERROR)) {
                                logger.finer("Chat Invite interrupted with an error");
                                callbackHandler.handle(new Callback[]{callback});
                            } else if (callback.getMessage().contains(CTAC_ERROR)) {
                                logger.finer("Chat Invite Accept interrupted with an error");
                                callbackHandler.handle(new Callback[]{callback});
                            } else if (callback.getMessage().contains(CTIT_ERROR)) {
                                logger.finer("Chat Intent sending result interrupted with an error");
                                callbackHandler.handle(new Callback[]{callback});
                            } else if (callback.getMessage().contains(CTIT_HASH_ERROR)) {
                                logger.finer("Chat Intent sending Hash interrupted with an error");
                                callbackHandler.handle(new Callback[]{callback});
                            } else if (callback.getMessage().contains(GTIV_ERROR)) {
                                logger.finer("Group Chat Invite interrupted with an error");
                                callbackHandler.handle(new Callback[]{callback});
                            } else if (callback.getMessage().contains(GTAC_ERROR)) {
                                logger.finer("Group Chat Accept interrupted with an error");
                                callbackHandler.handle(new Callback[]{callback});
                            } else if (callback.getMessage().contains(GTIZ_ERROR)) {
                                logger.finer("Group Chat Initialized interrupted with an error");
                                callbackHandler.handle(new Callback[]{callback});
                            } else {
                                logger.finer("Error from ChatIQListener");
                                callbackHandler.handle(new Callback[]{callback});
                            }
                            // Removal follows every type 2 message, which ends the exchange
                            // whatever the flow.
                            connection.removeSyncStanzaListener(chatiqListener);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Waits for a reply whose stanza id is hash, without sending anything. It replaces the
     * listener field but leaves connection and callbackHandler as earlier calls or
     * setCallbackHandler left them. The reply handler therefore forwards to that stored handler
     * and removes the listener through that stored connection.
     */
    public void addChatIQListener(XMPPConnection connection, String hash) {
        CallbackHandler handler = createChatiqListenerCallbackHandler();
        chatiqListener = new ChatIQListener(connection, handler);
        connection.addSyncStanzaListener(chatiqListener, new ChatIQFilter(hash));
    }

    /**
     * Changes where forwarded replies go, even for a listener already waiting, because the reply
     * handler reads this field as each reply arrives.
     */
    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

}
