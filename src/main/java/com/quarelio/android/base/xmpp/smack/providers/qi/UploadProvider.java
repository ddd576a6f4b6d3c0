/*
 * Runs two upload steps. qloudUpload sends a QLUP request over XMPP, with the same pattern as the
 * other providers: fields hold the connection and consumer, and a new QiIQListener is registered
 * for the request's stanza id before sending; qloudUploadCallbackHandler delivers the reply and
 * detaches it. repoUpload uses no connection; it hands an RPUL flow to a new
 * AsyncProtocolOrchestrator and returns its future. The orchestrator is kept in a field so that
 * cancelTask can reach the latest repo upload.
 */
package com.quarelio.android.base.xmpp.smack.providers.qi;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.models.QuareLioFile;
import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQFilter;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQListener;
import com.quarelio.android.base.xmpp.smack.protocol.IProgressListener;
import com.quarelio.android.base.xmpp.smack.protocol.qi.AsyncProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class UploadProvider {

    protected final Logger logger;
    /**
     * Set by each repoUpload call and read by cancelTask; stays null until the first repoUpload.
     */
    AsyncProtocolOrchestrator asyncProtocolOrchestrator;
    private QiIQListener qiiqListener;
    private XMPPConnection connection;
    private Consumer<Map<String, Object>> handler;

    public UploadProvider() {
        logger = Logger.getLogger(getClass().getSimpleName());
    }

    public void qloudUpload(XMPPConnection connection, String userJid, String qiid, String createCrypto, String metaData, Integer fileOldVersion, QuareLioFile quareLioFile,
                            Consumer<Map<String, Object>> handler) throws SmackException {
        logger.info(String.format("userJid: %s", userJid));
        this.connection = connection;
        this.handler = handler;

        Map<String, Object> metaDataAsObject = new HashMap<>();
        metaDataAsObject.put("createCrypto", createCrypto);
        metaDataAsObject.put("metaData", metaData);
        // The file object and the old version number go into the map as they are, under
        // fileoldversion and aprivacyfile.
        metaDataAsObject.put("fileoldversion", fileOldVersion);
        metaDataAsObject.put("aprivacyfile", quareLioFile);

        //create a single use QiIQ Listener
        qiiqListener = new QiIQListener(new ProtocolOrchestrator(), this.connection);
        qiiqListener.addHandler(this::qloudUploadCallbackHandler);

        IQ qiiqRequest = qiiqListener.startRequest(Flow.QLUP, metaDataAsObject, userJid, qiid);
        // Registered before sending so that a reply arriving immediately finds the listener.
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

    public CompletableFuture<Map<String, Object>> repoUpload(String userJid, IProgressListener listener, String qiid, String transaction, String uploaduuid, String qirul, String repohost, int repoport, String uploadfileid,
                                                             QuareLioFile quareLioFile, Context context) {

        try {
            logger.info(String.format("userJid: %s", userJid));

            // The repo upload parameters travel only in this map; userJid is logged but not put
            // into it.
            Map<String, Object> metaDataAsObject = new HashMap<>();
            metaDataAsObject.put("qiid", qiid);
            metaDataAsObject.put("transaction", transaction);
            metaDataAsObject.put("uploaduuid", uploaduuid);
            metaDataAsObject.put("qirul", qirul);
            metaDataAsObject.put("repohost", repohost);
            metaDataAsObject.put("repoport", repoport);
            metaDataAsObject.put("uploadfileid", uploadfileid);
            metaDataAsObject.put("aprivacyfile", quareLioFile);

            // A new orchestrator is made for each call and replaces the previous one, so
            // cancelTask only reaches this latest flow.
            asyncProtocolOrchestrator = new AsyncProtocolOrchestrator(context);
            return asyncProtocolOrchestrator.doFlow(Flow.RPUL, metaDataAsObject, listener);
        } catch (Exception e) {
            String errMessage = String.format("Repo Upload has failed due to error: %s", e.toString());

            logger.info(errMessage);
            throw new CompletionException(new Exception(errMessage));
        }

    }

    /**
     * A throwing consumer is caught so the QLUP listener is still removed after the reply.
     */
    final void qloudUploadCallbackHandler(Map<String, Object> attachments) {
        try {
            handler.accept(attachments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.info("Removing QIIQ Listener");
        connection.removeSyncStanzaListener(qiiqListener);
    }

    /**
     * Cancels only the flow of the most recent repoUpload; before any, there is nothing to cancel.
     */
    public void cancelTask() {
        if (asyncProtocolOrchestrator != null) asyncProtocolOrchestrator.cancelTask();
    }

}
