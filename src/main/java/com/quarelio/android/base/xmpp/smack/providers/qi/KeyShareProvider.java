/*
 * Shares or revokes nothing itself; it sends KSV2 key-share requests over XMPP and returns each
 * reply to a consumer. shareKey targets a list of qiids, and groupKeyShare targets one group email
 * flagged with isgroup. Both store the connection and consumer in fields, register a new
 * QiIQListener for the request's stanza id before sending, and route the reply to
 * keyShareCallbackHandler, which calls the consumer and detaches the listener. Both share the same
 * fields, so only one request may be outstanding at a time. generateFileLinkJson is a separate
 * helper that builds a small JSON string.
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
import org.json.JSONException;
import org.json.JSONObject;

public class KeyShareProvider {
    private QiIQListener qiiqListener;
    private XMPPConnection connection;
    private static final String KSV2_COMPLETE = "KSV2 COMPLETE";

    protected final Logger logger;

    private Consumer<Map<String, Object>> handler;

    public KeyShareProvider() {
        logger = Logger.getLogger(getClass().getSimpleName());
    }

    public void shareKey(XMPPConnection connection, String userJid, String qiid, String createCrypto, String metaData, String keyuid,
                         List<String> targetQiid, boolean keyshareisattachment, Consumer<Map<String, Object>> handler) throws SmackException {
        logger.info(String.format("userJid: %s", userJid));
        this.connection = connection;
        this.handler = handler;

        // targetQiid is stored as the list object itself, and keyshareisattachment is autoboxed to
        // a Boolean.
        Map<String, Object> metaDataAsObject = new HashMap<>();
        metaDataAsObject.put("createCrypto", createCrypto);
        metaDataAsObject.put("metaData", metaData);
        metaDataAsObject.put("keyuid", keyuid);
        metaDataAsObject.put("targetQiid", targetQiid);
        metaDataAsObject.put("keyshareisattachment", keyshareisattachment);

        //create a single use QiIQ Listener
        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), this.connection);
        qiiqListener.addHandler(this::keyShareCallbackHandler);

        IQ qiiqRequest = qiiqListener.startRequest(Flow.KSV2, metaDataAsObject, userJid, qiid);
        // The listener is registered before the send so that a reply arriving at once is still
        // matched by stanza id.
        this.connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(qiiqRequest.getStanzaId()));
        try {
            this.connection.sendStanza(qiiqRequest);
            //this call is Async!
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            this.connection.removeSyncStanzaListener(qiiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            this.connection.removeSyncStanzaListener(qiiqListener);
            throw e;
        }
    }

    /**
     * Distributes a key to a group(email).
     */
    public void groupKeyShare(XMPPConnection connection, String userJid, String qiid, String createCrypto, String metaData, String keyuid,
                         String groupEmail, boolean keyshareisattachment, Consumer<Map<String, Object>> handler) throws SmackException {
        logger.info(String.format("userJid: %s", userJid));
        this.connection = connection;
        this.handler = handler;
        // A single email is wrapped in a one-element list so the group request carries a list like
        // shareKey's targetQiid. For example, a group email becomes a list of size 1.
        List<String> emailList = new ArrayList<>();
        emailList.add(groupEmail);

        Map<String, Object> metaDataAsObject = new HashMap<>();
        metaDataAsObject.put("createCrypto", createCrypto);
        metaDataAsObject.put("metaData", metaData);
        metaDataAsObject.put("keyuid", keyuid);
        // Group requests use targetEmail instead of targetQiid, together with isgroup = 1, to mark
        // the target as a group.
        metaDataAsObject.put("targetEmail", emailList);
        metaDataAsObject.put("keyshareisattachment", keyshareisattachment);
        metaDataAsObject.put("isgroup", 1);

        //create a single use QiIQ Listener
        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), this.connection);
        qiiqListener.addHandler(this::keyShareCallbackHandler);

        // It uses the same KSV2 flow as shareKey; only the map contents differ.
        IQ qiiqRequest = qiiqListener.startRequest(Flow.KSV2, metaDataAsObject, userJid, qiid);
        this.connection.addSyncStanzaListener(qiiqListener, new QiIQFilter(qiiqRequest.getStanzaId()));
        try {
            this.connection.sendStanza(qiiqRequest);
            //this call is Async!
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
            this.connection.removeSyncStanzaListener(qiiqListener);
            throw new SmackException(e.getMessage(), e);
        } catch (SmackException e) {
            this.connection.removeSyncStanzaListener(qiiqListener);
            throw e;
        }
    }

    /**
     * Shared reply path for both request methods. Consumer exceptions are caught so the listener
     * removal after them always runs.
     */
    final void keyShareCallbackHandler(Map<String, Object> attachments) {
        try {
            handler.accept(attachments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }

    /**
     * Builds the JSON string from four fields; filesize is stored as text, so 2048 becomes "2048".
     * With org.json, putting a null value removes the key, so a null filename, filelink or
     * duration is simply absent. On a JSONException, whatever was put so far is still returned.
     */
    public String generateFileLinkJson(String filename, String filelink, long filesize, String duration) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("filename", filename);
            jsonObject.put("filelink", filelink);
            jsonObject.put("filesize", String.valueOf(filesize));
            jsonObject.put("duration", duration);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
