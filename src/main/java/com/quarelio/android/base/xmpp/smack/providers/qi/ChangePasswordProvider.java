/*
 * Sends a password change for a user over XMPP and hands the reply to the caller's consumer.
 * changePassword puts the old and new password, createCrypto and metaData in a value map and has a
 * new QiIQListener start a CHPW request. It then registers that listener under a filter on the
 * request's stanza id and sends the IQ. The reply reaches changePasswordCallbackHandler, which
 * calls the consumer and then unregisters the listener. The fields hold one exchange at a time,
 * because each call replaces what the callback later reads.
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

public class ChangePasswordProvider {
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());

    private QiIQListener qiiqListener;
    private XMPPConnection connection;
    private Consumer<Map<String, Object>> handler;

    public void changePassword(final XMPPConnection connection,
                               final String userJid,
                               final String token,
                               final String createCrypto,
                               final String metaData,
                               final String oldPassword,
                               final String newPassword,
                               Consumer<Map<String, Object>> handler)
        throws SmackException {
        logger.info("userJid: " + userJid);
        this.connection = connection;
        this.handler = handler;
        Map<String, Object> values = new HashMap<>();
        values.put("password", oldPassword);
        values.put("passwordNew", newPassword);
        values.put("createCrypto", createCrypto);
        values.put("metaData", metaData);

        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), connection);
        // The listener passes the reply as a plain object, so it is cast to the value map that the
        // consumer expects.
        qiiqListener.addHandler(o -> this.changePasswordCallbackHandler((Map<String, Object>) o));

        IQ iq = qiiqListener.startRequest(Flow.CHPW, values, userJid, token);

        // The listener is registered before sending so that a reply arriving during sendStanza is
        // not missed. If the send fails, it is removed again because no reply will come to remove
        // it.
        connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (InterruptedException e) {
            connection.removeSyncStanzaListener(qiiqListener);
            logger.info(e.getMessage());
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            connection.removeSyncStanzaListener(qiiqListener);
            throw e;
        }

    }

    final void changePasswordCallbackHandler(Map<String, Object> map) {
        try {
            handler.accept(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }

}
