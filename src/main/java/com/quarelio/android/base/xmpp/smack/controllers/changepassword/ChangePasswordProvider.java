/*
 * Sends one change-password IQ and relays its reply to a caller-supplied handler. changePassword
 * fills an attribute map with the two passwords and the crypto and metadata JSON, then starts a
 * CHPW request through a QiIQListener. It registers that listener for stanzas carrying the
 * request's stanza id and sends the IQ. Replies reach changePasswordCallbackHandler through the
 * handler added to the listener; it passes the map on and unregisters the listener.
 */
package com.quarelio.android.base.xmpp.smack.controllers.changepassword;

import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQFilter;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQListener;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class ChangePasswordProvider {

    protected final Logger logger;
    private QiIQListener qiiqListener;
    /**
     * connection, handler and listener are per instance, so a second changePassword call on the
     * same instance replaces the first call's values.
     */
    private Consumer<Map<String, Object>> handler;
    private XMPPConnection connection;

    public ChangePasswordProvider(){
        this.logger = Logger.getLogger(this.getClass().getSimpleName());
    }

    public void changePassword(XMPPConnection connection, String userJidString, String pluginJidString, String createCrypto, String metaData, String password, String passwordNew, Consumer<Map<String, Object>> handler) throws SmackException {
        logger.info("userJid: "+userJidString);
        this.connection = connection;
        this.handler = handler;
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("password", password);
        attributes.put("passwordNew", passwordNew);
        attributes.put("createCrypto", createCrypto);
        attributes.put("metaData", metaData);
        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), connection);
        qiiqListener.addHandler(this::changePasswordCallbackHandler);
        IQ changePasswordRequest = qiiqListener.startRequest(Flow.CHPW, attributes, userJidString, pluginJidString);
        // The listener is registered before the send, so a fast reply cannot arrive before
        // anything is listening for it.
        connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(changePasswordRequest.getStanzaId()));
        try {
            connection.sendStanza(changePasswordRequest);
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            connection.removeSyncStanzaListener(qiiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            connection.removeSyncStanzaListener(qiiqListener);
            throw e;
        }
    }

    /**
     * Runs the handler and prints anything it throws, then always removes the listener, so later
     * stanzas matching the filter no longer reach this instance.
     */
    final void changePasswordCallbackHandler(final Map<String, Object> map) {
        try {
            handler.accept(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }
}
