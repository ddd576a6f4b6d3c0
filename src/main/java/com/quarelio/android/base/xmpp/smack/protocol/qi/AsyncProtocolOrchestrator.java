/*
 * Runs one asynchronous protocol flow. doFlow looks up the flow's starting protocol and gets a
 * handler from the AsyncProtocolHandlerFactory singleton. It then sends that handler a START_FLOW
 * message carrying the input map and turns the reply into an output map. An error reported in the
 * reply becomes map entries, not a failed future. The latest handler is kept in a field so
 * cancelTask can reach it.
 */
package com.quarelio.android.base.xmpp.smack.protocol.qi;

import android.content.Context;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.protocol.IProgressListener;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import org.jivesoftware.smack.SmackException;

public class AsyncProtocolOrchestrator implements IAsyncProtocolOrchestrator {

    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    protected AsyncProtocolHandlerFactory handlerFactory;
    /**
     * Handler of the latest doFlow call; a new doFlow replaces it, so cancelTask acts only on the
     * most recent flow.
     */
    AsyncProtocolHandler handler;
    private static final Map<String, String> protocolMap = new HashMap<>();

    static {
        protocolMap.put("RPUL", "RPUL");
    }


    private Context mContext;

    /**
     * Maps a flow to its starting protocol name; only Flow.RPUL is mapped, so any other flow makes
     * doFlow throw.
     */
    private static final Map<Flow, String> initialProtocols;
    static {
        initialProtocols = new HashMap<Flow, String>();
        initialProtocols.put(Flow.RPUL, "RPUL");
    }

    public AsyncProtocolOrchestrator(Context context) {
        handlerFactory = AsyncProtocolHandlerFactory.getInstance();

        mContext = context;
    }

    @Override
    public CompletableFuture<Map<String, Object>> doFlow(Flow flow, Map<String, Object> inputMap, IProgressListener progressListener) {
        try {
            String protocol = getInitialProtocol(flow);

            // An unmapped flow raises SmackException here, which the outer catch turns into a
            // synchronous CompletionException.
            if (protocol == null) {
                String error = String.format("Failed to generate the Start Request.  Cannot get initial protocol for %s", flow);
                logger.info(error);
                throw new SmackException(error);
            }

            logger.info(String.format("Start Flow: %s", flow.toString()));
            logger.info(String.format("Start %s", protocol));

            // The factory returns null for names it does not support; the one name in
            // initialProtocols, "RPUL", is supported.
            handler = handlerFactory.createHandler(protocol, mContext);

            IProtocolMessage startMessage = new ProtocolMessage(protocol, State.START_FLOW);
            startMessage.setInputMap(inputMap);

            // The listener is attached before handleMessage starts, so progress reported during
            // the flow reaches it.
            if(progressListener != null)
                handler.addProgressListener(progressListener);

            return handler.handleMessage(startMessage).thenApply(message -> {
                try {
                    Map<String, Object> outputMap = message.getOutputMap();
                    // A null output map is replaced so the error entries below have somewhere to
                    // go.
                    if (outputMap == null) {
                        outputMap = new HashMap<>();
                    }
                    String error = message.getError();
                    // The future still completes normally on error. For example, error "timeout"
                    // with a stack yields entries "error" -> "timeout" and "stackTrace" -> stack.
                    if (error != null) {
                        logger.info(String.format("Flow %s completed with error: %s", flow.toString(), error));

                        outputMap.put("error", error);
                        String stack = message.getStackTrace();
                        if (stack != null) {
                            outputMap.put("stackTrace", stack);
                        }

                    } else {
                        logger.info(String.format("Flow %s completed successfully", flow.toString()));
                    }

                    return outputMap;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
        } catch (Exception e) {
            // Failures before the future exists, including a ProtocolHandlerException from
            // handleMessage, leave doFlow as a thrown CompletionException. That exception wraps a
            // plain Exception holding only the message text.
            String error = String.format("Do Flow has failed due to error: %s", e.toString());
            logger.info(error);
            throw new CompletionException(new java.lang.Exception(error));
        }
    }

    /**
     * Returns null for an unmapped flow; the map lookup itself never throws SmackException.
     */
    private String getInitialProtocol(Flow flow) throws SmackException {
        return initialProtocols.get(flow);
    }

    @Override
    public void cancelTask() {
        // Null until the first doFlow call.
        if (handler != null)
            handler.cancelTask();
    }
}
