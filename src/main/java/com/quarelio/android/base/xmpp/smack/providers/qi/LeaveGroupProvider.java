/*
 * leaveGroup fills the handler and connection fields, asks the factory for a listener, registers
 * it for the request's stanza id and only then sends. leaveGroupCallbackHandler depends on those
 * fields when the reply comes. If sending fails, the listener is removed on the spot, since no
 * reply will ever trigger the callback.
 */
package com.quarelio.android.base.xmpp.smack.providers.qi;

import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQFilter;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQListener;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/**
 * Sends one LGRP request and passes the reply to the handler. Unlike the other providers, the
 * listener comes from factory (which builds it as they do). The fields hold only the latest call.
 */
public class LeaveGroupProvider {

    protected final Logger logger;
    private QiIQListener qiiqListener;
    private XMPPConnection connection;
    /**
     * Default factory builds the listener with a new ProtocolOrchestrator; the lambda's connection
     * parameter shadows the field, so it uses whatever connection create receives.
     */
    private QiIQListener.QiIQListenerFactory factory = connection -> new QiIQListener(new ProtocolOrchestrator(), connection);
    private Consumer<Map<String, Object>> handler;

    public LeaveGroupProvider() {
        logger = Logger.getLogger(getClass().getSimpleName());
    }

    public void leaveGroup(XMPPConnection connection, String userJid, String qiid, String createCrypto, String metaData, String groupname,
                           List<String> targetQiid, Consumer<Map<String, Object>> handler) throws SmackException {
        logger.info(String.format("userJid: %s", userJid));
        this.connection = connection;
        this.handler = handler;

        Map<String, Object> metaDataAsObject = new HashMap<>();
        metaDataAsObject.put("createCrypto", createCrypto);
        metaDataAsObject.put("metaData", metaData);
        metaDataAsObject.put("groupname", groupname);
        // groupname names the group being left, and targetQiid is the list of qiids passed on to
        // the LGRP flow.
        metaDataAsObject.put("targetQiid", targetQiid);

        //create a single use QiIQ Listener
        qiiqListener = factory.create(this.connection);
        qiiqListener.addHandler(this::leaveGroupCallbackHandler);

        IQ qiiqRequest = qiiqListener.startRequest(Flow.LGRP, metaDataAsObject, userJid, qiid);
        // The listener is attached before the send so a quick reply is not lost.
        this.connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(qiiqRequest.getStanzaId()));
        try {
            this.connection.sendStanza(qiiqRequest);
            //this call is Async!
        } catch (SmackException.NotConnectedException e) {
            this.connection.removeSyncStanzaListener(qiiqListener);
            throw e;
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            this.connection.removeSyncStanzaListener(qiiqListener);
            throw new SmackException(e.getMessage(), e);
        }
    }

    /**
     * Consumer exceptions are caught so the listener is always unregistered after the reply is
     * handled.
     */
    final void leaveGroupCallbackHandler(Map<String, Object> attachments) {
        try {
            handler.accept(attachments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }
}
