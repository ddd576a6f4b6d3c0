/*
 * Sends a group creation request over XMPP and hands the reply to the caller's consumer.
 * createGroup puts the crypto and metadata strings, group name, ownership values and target qiids
 * into a value map and has a new QiIQListener start a CGRP request. It then registers that
 * listener under a filter on the request's stanza id and sends the IQ. The reply reaches
 * createGroupCallbackHandler, which calls the consumer and then unregisters the listener. The
 * fields hold one exchange at a time, because each call replaces what the callback later reads.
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

public class CreateGroupProvider{
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());

    private QiIQListener qiiqListener;
    private XMPPConnection connection;
    private Consumer<Map<String, Object>> handler;

    public void createGroup(final XMPPConnection connection,
                            final String userJid,
                            final String token,
                            final String createCrypto,
                            final String metaData,
                            final String groupname,
                            final Integer declineownership,
                            final List<String> qiids,
                            final List<Integer> groupownership,
                            Consumer<Map<String, Object>> handler)
        throws SmackException {
        logger.info("userJid: " + userJid);
        this.connection = connection;
        this.handler = handler;
        Map<String, Object> values = new HashMap<>();
        values.put("createCrypto", createCrypto);
        values.put("metaData", metaData);
        values.put("groupname", groupname);
        values.put("declineownership", declineownership);
        // The qiids list travels under the targetQiid key. Both lists and the declineownership
        // Integer are put into the map as given.
        values.put("targetQiid", qiids);
        values.put("groupownership", groupownership);

        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), connection);
        // The listener passes the reply as a plain object, so it is cast to the value map that the
        // consumer expects.
        qiiqListener.addHandler(o -> this.createGroupCallbackHandler((Map<String, Object>) o));

        IQ iq = qiiqListener.startRequest(Flow.CGRP, values, userJid, token);

        // The listener is registered before sending so that an early reply is not missed. If the
        // send fails, it is removed again because no reply will come to remove it.
        connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            connection.removeSyncStanzaListener(qiiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            connection.removeSyncStanzaListener(qiiqListener);
            throw e;
        }

    }

    final void createGroupCallbackHandler(Map<String, Object> map) {
        try {
            handler.accept(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }

}
