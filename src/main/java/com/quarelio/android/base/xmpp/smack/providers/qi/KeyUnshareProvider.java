/*
 * Sends UNSH requests that revoke a key share and passes each reply to a consumer. unshareKey
 * targets a list of qiids, and groupKeyUnshare targets one group email marked with isgroup. Both
 * keep the connection and consumer in fields, register a new QiIQListener for the request's stanza
 * id, then send. keyUnshareCallbackHandler uses those fields to deliver the reply and remove the
 * listener. Overlapping calls would overwrite the fields, so each request must be answered before
 * the next.
 */
package com.quarelio.android.base.xmpp.smack.providers.qi;

import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQFilter;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQListener;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class KeyUnshareProvider {

    protected final Logger logger;
    private QiIQListener qiiqListener;
    private XMPPConnection connection;
    private Consumer<Map<String, Object>> handler;

    public KeyUnshareProvider() {
        logger = Logger.getLogger(getClass().getSimpleName());
    }

    public void unshareKey(XMPPConnection connection, String userJid, String qiid, String createCrypto, String metaData, String keyuid,
                           List<String> targetQiid, Consumer<Map<String, Object>> handler) throws SmackException {
        logger.info(String.format("userJid: %s", userJid));
        this.connection = connection;
        this.handler = handler;

        Map<String, Object> metaDataAsObject = new HashMap<>();
        metaDataAsObject.put("createCrypto", createCrypto);
        metaDataAsObject.put("metaData", metaData);
        metaDataAsObject.put("keyuid", keyuid);
        // The list reference is placed in the map as given; an empty list is passed through
        // unchanged.
        metaDataAsObject.put("targetQiid", targetQiid);

        //create a single use QiIQ Listener
        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), this.connection);
        qiiqListener.addHandler(this::keyUnshareCallbackHandler);

        IQ qiiqRequest = qiiqListener.startRequest(Flow.UNSH, metaDataAsObject, userJid, qiid);
        // Registering before sending ensures the reply is caught even if it comes back
        // immediately.
        this.connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(qiiqRequest.getStanzaId()));
        try {
            this.connection.sendStanza(qiiqRequest);
            //this call is Async!
        } catch (InterruptedException e) {
            this.connection.removeSyncStanzaListener(qiiqListener);
            logger.info(e.getMessage());
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            this.connection.removeSyncStanzaListener(qiiqListener);
            throw e;
        }
    }

    /**
     * Revoke a key share to a group(email).
     */
    public void groupKeyUnshare(XMPPConnection connection, String userJid, String qiid, String createCrypto, String metaData, String keyuid,
                                String groupEmail, Consumer<Map<String, Object>> handler) throws SmackException {
        logger.info(String.format("userJid: %s", userJid));
        this.connection = connection;
        this.handler = handler;
        // One email becomes a one-element list under targetEmail, paired with isgroup = 1, instead
        // of the targetQiid list used above.
        List<String> emailList = new ArrayList<>();
        emailList.add(groupEmail);

        Map<String, Object> metaDataAsObject = new HashMap<>();
        metaDataAsObject.put("createCrypto", createCrypto);
        metaDataAsObject.put("metaData", metaData);
        metaDataAsObject.put("keyuid", keyuid);
        // Unlike KeyShareProvider's group path, no keyshareisattachment entry is added here.
        metaDataAsObject.put("targetEmail", emailList);
        metaDataAsObject.put("isgroup", 1);

        //create a single use QiIQ Listener
        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), this.connection);
        qiiqListener.addHandler(this::keyUnshareCallbackHandler);

        IQ qiiqRequest = qiiqListener.startRequest(Flow.UNSH, metaDataAsObject, userJid, qiid);
        this.connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(qiiqRequest.getStanzaId()));
        try {
            this.connection.sendStanza(qiiqRequest);
            //this call is Async!
        } catch (InterruptedException e) {
            this.connection.removeSyncStanzaListener(qiiqListener);
            logger.info(e.getMessage());
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            this.connection.removeSyncStanzaListener(qiiqListener);
            throw e;
        }
    }

    /**
     * Handles replies for both unshare methods; a throwing consumer is caught so the listener is
     * still removed.
     */
    final void keyUnshareCallbackHandler(Map<String, Object> attachments) {
        try {
            handler.accept(attachments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }
}
