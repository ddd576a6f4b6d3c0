/*
 * Sends one JGRP request to join a group with an auth code and passes the reply map to a consumer.
 * joinGroup saves the connection and consumer in fields, builds the request through a new
 * QiIQListener, registers that listener for the request's stanza id, then sends.
 * joinGroupCallbackHandler later uses those fields to deliver the reply and detach the listener.
 * Each call overwrites the fields, so one request must finish before the next starts.
 */
package com.quarelio.android.base.xmpp.smack.providers.qi;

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

public class JoinGroupProvider {

    protected final Logger logger;
    private QiIQListener qiiqListener;
    private XMPPConnection connection;
    private Consumer<Map<String, Object>> handler;

    public JoinGroupProvider() {
        logger = Logger.getLogger(getClass().getSimpleName());
    }

    public void joinGroup(XMPPConnection connection, String userJid, String qiid, String createCrypto, String metaData, String groupauthcode,
                          Consumer<Map<String, Object>> handler) throws SmackException {
        logger.info(String.format("userJid: %s", userJid));
        this.connection = connection;
        this.handler = handler;

        // groupauthcode is the code that joining presents; the map carries it to the JGRP flow
        // alongside the crypto and metadata strings.
        Map<String, Object> metaDataAsObject = new HashMap<>();
        metaDataAsObject.put("createCrypto", createCrypto);
        metaDataAsObject.put("metaData", metaData);
        metaDataAsObject.put("groupauthcode", groupauthcode);

        //create a single use QiIQ Listener
        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), this.connection);
        qiiqListener.addHandler(this::joinGroupCallbackHandler);

        IQ qiiqRequest = qiiqListener.startRequest(Flow.JGRP, metaDataAsObject, userJid, qiid);
        // The listener must be in place before sendStanza so that a fast reply is not missed.
        this.connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(qiiqRequest.getStanzaId()));
        try {
            this.connection.sendStanza(qiiqRequest);
            //this call is Async!
        } catch (SmackException e) {
            this.connection.removeSyncStanzaListener(qiiqListener);
            throw e;
        } catch (InterruptedException e) {
            this.connection.removeSyncStanzaListener(qiiqListener);
            logger.info(e.getMessage());
            throw new SmackException(e.getMessage(), e);
        }
    }

    /**
     * Called with the reply attachments; a failing consumer is caught and printed so the listener
     * is always removed afterward.
     */
    final void joinGroupCallbackHandler(Map<String, Object> attachments) {
        try {
            handler.accept(attachments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }
}
