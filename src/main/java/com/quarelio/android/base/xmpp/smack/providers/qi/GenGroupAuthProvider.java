/*
 * Requests a group authorization code over XMPP with one GAUT request and passes the reply map to
 * a caller-supplied consumer. genGroupAuth stores the connection and consumer in fields and packs
 * its arguments into a map. A new QiIQListener builds the request, is registered for replies
 * matching that request's stanza id, and then the request is sent. When the reply is processed,
 * genGroupAuthCallbackHandler reads the same fields to call the consumer and unregister the
 * listener. Since this state lives in fields, calls must not overlap: a second call before the
 * first reply replaces the consumer and listener the first reply would use.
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

public class GenGroupAuthProvider {

    protected final Logger logger;
    private QiIQListener qiiqListener;
    private XMPPConnection connection;
    private Consumer<Map<String, Object>> handler;

    public GenGroupAuthProvider() {
        logger = Logger.getLogger(getClass().getSimpleName());
    }

    public void genGroupAuth(XMPPConnection connection, String userJid, String qiid, String createCrypto, String metaData, String groupname,
                             Integer invalidateoldcode, Consumer<Map<String, Object>> handler) throws SmackException {
                logger.info(String.format("userJid: %s", userJid));
                this.connection = connection;
                this.handler = handler;

                // The keys are the names the GAUT flow reads. HashMap accepts null values, so a
                // null invalidateoldcode or string is stored as a null entry, not dropped.
                Map<String, Object> metaDataAsObject = new HashMap<>();
                metaDataAsObject.put("createCrypto", createCrypto);
                metaDataAsObject.put("metaData", metaData);
                metaDataAsObject.put("groupname", groupname);
                metaDataAsObject.put("invalidateoldcode", invalidateoldcode);

                //create a single use QiIQ Listener
                qiiqListener = new QiIQListener(new ProtocolOrchestrator(), this.connection);
                qiiqListener.addHandler(this::genGroupAuthCallbackHandler);

                // startRequest produces the IQ whose stanza id the filter below matches, so it
                // must run before the listener is registered.
                IQ qiiqRequest = qiiqListener.startRequest(Flow.GAUT, metaDataAsObject, userJid, qiid);
                // Registered before sending so a reply that arrives right after the send already
                // finds its listener.
                this.connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(qiiqRequest.getStanzaId()));
                try {
                    this.connection.sendStanza(qiiqRequest);
                    //this call is Async!
                } catch (SmackException.NotConnectedException e) {
                    this.connection.removeSyncStanzaListener(qiiqListener);
                    throw e;
                } catch (InterruptedException e) {
                    // Interruption is logged and rethrown wrapped in a SmackException, the only
                    // checked type this method declares.
                    this.connection.removeSyncStanzaListener(qiiqListener);
                    logger.info(e.getMessage());
                    throw new SmackException(e.getMessage(), e);
                }
    }

    /**
     * Invoked by the listener with the reply's attachments. Exceptions from the consumer are
     * caught and printed, so the listener removal below still runs.
     */
    final void genGroupAuthCallbackHandler(Map<String, Object> attachments) {
        try {
            handler.accept(attachments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }
}
