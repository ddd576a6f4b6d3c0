/*
 * Runs a server exchange made of chained protocols, each advanced by a handler that the factory
 * creates per call. startFlow picks the first protocol for a Flow, passes it the caller's inputs
 * and returns the first request to send. doFlow takes each server response, maps its action to a
 * protocol and lets that handler step forward. The result is the next request, a switch to a
 * downstream protocol when a stage ends, or null when the flow is over. Handler outputs pile up in
 * one per-instance map across all these calls until clearOutputMap, and endFlow moves currFlow on
 * to a follow-up flow.
 */
package com.quarelio.android.base.xmpp.smack.protocol.qi;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers.ProtocolHandler;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers.ProtocolHandlerFactory;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.QuareLioProtocolException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.Flow;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
public class ProtocolOrchestrator implements IProtocolOrchestrator {

    // Maps each accepted upper-case action name to itself, so actionToProtocol uses it only as an
    // allow-list. A response whose action is missing here makes doFlow throw before any handler
    // runs.
    private static Map<String, String> protocolMap = new HashMap<>();

    static {
        protocolMap.put("AUTH", "AUTH");
        protocolMap.put("CRUP", "CRUP");
        protocolMap.put("RGST", "RGST");
        protocolMap.put("RGVF", "RGVF");

        protocolMap.put("ENCR", "ENCR");
        protocolMap.put("DECR", "DECR");
        protocolMap.put("KSV2", "KSV2");
        protocolMap.put("UNSH", "UNSH");

        protocolMap.put("CHPW", "CHPW");
        protocolMap.put("RSPW", "RSPW");
        protocolMap.put("RSP2", "RSP2");
        protocolMap.put("CHP2", "CHP2");

        protocolMap.put("QLUP", "QLUP");
        protocolMap.put("QIIF", "QIIF");

        protocolMap.put("CGRP", "CGRP");
        protocolMap.put("JGRP", "JGRP");
        protocolMap.put("LGRP", "LGRP");
        protocolMap.put("GAUT", "GAUT");
    }

    // Only RGST has a follow-up flow, RGVF_AUTH, so endFlow on any other flow yields null.
    private static Map<Flow, Flow> downstreamFlows;

    static {
        downstreamFlows = new HashMap<>();

        downstreamFlows.put(Flow.RGST, Flow.RGVF_AUTH);
    }

    // Gives the protocol each flow starts with; startFlow throws a SmackException for a flow with
    // no entry.
    private static Map<Flow, String> initialProtocols;

    static {
        initialProtocols = new HashMap<>();

        initialProtocols.put(Flow.RGST, "RGST");
        initialProtocols.put(Flow.RGVF_AUTH, "RGVF");

        initialProtocols.put(Flow.ENCR, "ENCR");
        initialProtocols.put(Flow.DECR, "DECR");
        initialProtocols.put(Flow.KSV2, "KSV2");
        initialProtocols.put(Flow.UNSH, "UNSH");

        initialProtocols.put(Flow.CHPW, "CHPW");
        initialProtocols.put(Flow.RSPW, "RSPW");
        initialProtocols.put(Flow.RSP2, "RSP2");
        initialProtocols.put(Flow.CHP2, "CHP2");

        initialProtocols.put(Flow.QLUP, "QLUP");

        initialProtocols.put(Flow.CGRP, "CGRP");
        initialProtocols.put(Flow.JGRP, "JGRP");
        initialProtocols.put(Flow.LGRP, "LGRP");
        initialProtocols.put(Flow.GAUT, "GAUT");
    }

    // Gives the protocol that takes over when a handler reports END_STAGE: both RGVF and CRUP
    // continue into AUTH. Any other protocol that ends a stage makes doFlow or startFlow throw.
    private static Map<String, String> downstreamProtocols;

    static {
        downstreamProtocols = new HashMap<>();

        downstreamProtocols.put("RGVF", "AUTH");

        downstreamProtocols.put("CRUP", "AUTH");
    }

    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());

    protected ProtocolHandlerFactory handlerFactory = ProtocolHandlerFactory.getInstance();

    // Set by startFlow or setCurrFlow and replaced by endFlow; doFlow calls toString on it when a
    // flow ends, so it must be set by then.
    protected Flow currFlow;

    // Shared by all flows run on this instance: a later value for the same key replaces the
    // earlier one. getOutputMap hands out this map itself, not a copy.
    protected final Map<String, Object> outputs = new HashMap<>();

    // Returns the next request to send for the server's response, or null once the flow has ended.
    // The boolean given to QuareLioProtocolException is false for an error reported by the server
    // and true for one reported by a handler.
    @Override
    public NewMessage doFlow(NewMessage response) throws SmackException, QuareLioProtocolException {
        NewMessage request;
        String requestJson;

        IProtocolMessage msg;
        try {
            // First check that the response did not return an error
            String error = response.getError();
            // A server error stops the flow before the action is even looked up.
            if (error != null) {
                String errorText = String.format("The protocols server responded with an error message: %s- %s", error, response.getStackTrace());
                logger.info(errorText);

                throw new QuareLioProtocolException(error, new Throwable(response.getStackTrace()), false);
            }

            // The action is matched case-insensitively, e.g. "rgvf" becomes "RGVF". Its handler
            // receives the response in START_STEP.
            String currAction = actionToProtocol(response.getAction());
            msg = handleMessage(currAction, response, State.START_STEP);

            if (msg == null) {
                throw new SmackException("Do Flow failed with an empty response from the protocols client");
            }

            // Outputs of the first handled message are merged before the loop, so they are kept
            // even if the loop returns at once.
            setOutputMap(msg);

            error = msg.getError();
            // The loop runs only while the handler reports neither an ERROR state nor an error
            // text; leaving it always ends in the throw after the loop.
            while ((msg.getState() != State.ERROR) && (error == null)) {

                request = msg.getMessage();
                if (request != null) {
                    requestJson = request.getJson();

                    logger.info(String.format("%s message has been handled resulting in the following response: %s",
                            msg.getAction(), requestJson));
                } else {
                    requestJson = null;

                    logger.info(String.format("%s message has been handled resulting in the following %s response: %s",
                            msg.getAction(), msg.getAction(), msg.getState()));
                }

                // END_STEP returns a request, END_STAGE hands over to a downstream protocol and
                // loops again on its result, and END_FLOW falls through to the null return below;
                // any other state is an error.
                switch (msg.getState()) {
                    case END_STEP:
                        // A step must end with something to send, so a missing message or missing
                        // JSON is treated as a failure.
                        if (requestJson == null) {
                            String errorText2 = String.format("Failed to get json of the response %s message", actionToProtocol(msg.getAction()));
                            logger.info(errorText2);
                            throw new SmackException(errorText2);
                        }

                        return request;
                    case END_STAGE:
                        logger.info(String.format("%s has been completed", currAction));
                        // Example: when RGVF ends its stage, AUTH is started in START_STAGE with
                        // no server message, and its result is inspected on the next pass.
                        String nextAction = getDownstreamProtocol(currAction);

                        if (nextAction == null) {
                            String errorText2 = String.format("Failed to get the next protocol for %s", currAction);
                            logger.info(errorText2);

                            throw new SmackException(errorText2);
                        }

                        currAction = nextAction;

                        logger.info(String.format("Start %s", currAction));
                        msg = handleMessage(currAction, State.START_STAGE);
                        break;
                    case END_FLOW:
                        logger.info(String.format("The %s Flow has been completed", currFlow.toString()));
                        break;
                    default:
                        String errorText2 = String.format("Failed to Do flow: ProtocolHandler responded with a message that is in an unexpected state %s", msg.getState());
                        throw new SmackException(errorText2);
                }

                // Reached either when the handler ended the flow itself or when the downstream
                // handler started at END_STAGE ended it at once; null tells the caller there is
                // nothing left to send.
                if (msg.getState() == State.END_FLOW) {
                    return null;
                }

                // Outputs of a downstream handler are merged before its error is read on the next
                // pass.
                setOutputMap(msg);

                error = msg.getError();
            }

            String errorText2 = String.format("The protocols client responded with an error message: %s- %s", error, msg.getStackTrace());
            logger.info(errorText2);

            throw new QuareLioProtocolException(error, new Throwable(msg.getStackTrace()), true);
        } catch (ProtocolHandlerException e) {
            String errorText = String.format("Do Flow failed as an error has occurred while handling protocol message: %s", e.toString());

            throw new SmackException(errorText, e);
        }
    }

    // Builds the first request of a flow. currFlow is set before any check, so it changes even
    // when starting fails.
    @Override
    public NewMessage startFlow(Flow flow, Map<String, Object> inputMap) throws SmackException, QuareLioProtocolException {
        NewMessage request;
        IProtocolMessage msg;
        try {
            currFlow = flow;

            String initialProtocol = getInitialProtocol();
            if (initialProtocol == null) {
                String errorText = String.format("Failed to generate the Start Request.  Cannot get initial protocol for %s", currFlow);
                logger.info(errorText);

                throw new SmackException(errorText);
            }
            logger.info(String.format("Start Flow: %s", currFlow.toString()));

            logger.info(String.format("Start %s", initialProtocol));

            // Start with the initial protocol for this Flow
            ProtocolHandler handler = handlerFactory.createHandler(initialProtocol);
            // The first message carries no server response, only the START_FLOW state and the
            // caller's inputs copied in as input parameters.
            msg = new ProtocolMessage(initialProtocol, State.START_FLOW);

            // Add the relevant input bindings if provided in the input map
            if (inputMap != null) {
                for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
                    msg.setInputParam(entry.getKey(), entry.getValue());
                }
            }

            msg = handler.handleMessage(msg);

            setOutputMap(msg);

            String error = msg.getError();

            // Here END_FLOW is an error, because starting must yield a request. END_STAGE moves on
            // to the downstream protocol, e.g. RGVF to AUTH.
            while ((msg.getState() != State.ERROR) && (error == null)) {
                switch (msg.getState()) {
                    case END_STEP:
                        logger.info(String.format("The %s Start Request has been created", initialProtocol));
                        break;
                    case END_STAGE:
                        String nextAction = getDownstreamProtocol(initialProtocol);

                        if (nextAction == null) {
                            String errorText2 = String.format("Generation of the Start Request has fallen to the downstream protocol of %s." +
                                    "  Failed to get the next protocol for %s.", initialProtocol, initialProtocol);
                            logger.info(errorText2);
                            throw new SmackException(errorText2);
                        }

                        // Updating initialProtocol means a second END_STAGE looks up the successor
                        // of the new protocol, and later log and error text name it.
                        initialProtocol = nextAction;
                        logger.info(String.format("Generation of Start Request has fallen to the downstream %s protocol", nextAction));

                        msg = handleMessage(nextAction, State.START_STAGE);
                        break;
                    case END_FLOW:
                        String errorText2 = String.format("Failed to generate the Start Request as we have reached the end of the flow: %s.  This is an unexpected error.", initialProtocol);
                        logger.info(errorText2);

                        throw new SmackException(errorText2);
                    default:
                        String errorText3 = String.format("Failed to generate the Start Request.  The protocols client has responded with a message that is in an unexpected state %s", msg.getState());
                        logger.info(errorText3);

                        throw new SmackException(errorText3);
                }

                // The request is returned as it is, even when the message holds none.
                if (msg.getState() == State.END_STEP) {
                    request = msg.getMessage();
                    if (request != null) {
                        String requestJson = request.getJson();

                        logger.info(String.format("%s message has been handled resulting in the following request: %s", msg.getAction(), requestJson));
                    } else {
                        logger.info(String.format("%s message has been handled resulting in the following %s request: %s", msg.getAction(), msg.getAction(), msg.getState()));
                    }

                    return request;
                }

                setOutputMap(msg);

                error = msg.getError();
            }

            String errorText3 = String.format("The protocols client responded with an error message: %s - %s", error, msg.getStackTrace());
            logger.info(errorText3);

            throw new QuareLioProtocolException(error, new Throwable(msg.getStackTrace()), true);
        } catch (ProtocolHandlerException e) {
            throw new SmackException(String.format("Failed to generate the Start Request as an error has occurred while handling protocol message: %s", e.toString()), e);
        }
    }

    // A new handler is created for every message, so no handler state carries over between calls.
    // A protocol with no handler from the factory becomes a SmackException.
    protected IProtocolMessage handleMessage(String action, NewMessage currMessage, State state) throws SmackException, ProtocolHandlerException, QuareLioProtocolException {
        logger.info(String.format("Action :: %s", action));
        ProtocolHandler handler = handlerFactory.createHandler(action);
        if (handler == null) {
            String errorText = String.format("Failed to create ProtocolHandler for protocol %s", action);
            logger.info(errorText);

            throw new SmackException(errorText);
        }

        ProtocolMessage msg = new ProtocolMessage(action, currMessage, state);

        logger.info(String.format("Handling %s message...", action));
        return handler.handleMessage(msg);
    }

    // Used when a downstream protocol starts a stage and there is no server message to hand it.
    protected IProtocolMessage handleMessage(String action, State state) throws SmackException, ProtocolHandlerException, QuareLioProtocolException {
        return handleMessage(action, null, state);
    }

    // Moves to the follow-up flow and returns it, e.g. RGST gives RGVF_AUTH; for any other flow
    // currFlow becomes null.
    @Override
    public Flow endFlow() {
        currFlow = getDownstreamFlow(currFlow);

        return currFlow;
    }

    @Override
    public Map<String, Object> getOutputMap() {
        return outputs;
    }

    @Override
    public void clearOutputMap() {
        outputs.clear();
    }

    // Copies each output entry of the message into outputs. A null message or a null output map
    // leaves outputs unchanged.
    private void setOutputMap(IProtocolMessage currMessage) {
        Map<String, Object> messageOutputs;

        if (currMessage != null) {
            messageOutputs = currMessage.getOutputMap();
            if (messageOutputs != null) {
                for (Map.Entry<String, Object> entry : messageOutputs.entrySet()) {
                    outputs.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public Flow getCurrFlow() {
        return currFlow;
    }

    public void setCurrFlow(Flow flow) {
        currFlow = flow;
    }

    // Returns null when currFlow has no entry in initialProtocols, including when currFlow is
    // null.
    private String getInitialProtocol() throws SmackException {
        // Begin with the initial protocol for the current Flow
        return initialProtocols.get(currFlow);
    }

    // Null, empty and unknown actions are all rejected with the same message. Upper-casing with
    // Locale.ROOT keeps the key the same whatever the device's default locale is.
    private String actionToProtocol(String action) throws SmackException {
        if ((action == null) || action.equals("") || !protocolMap.containsKey(action.toUpperCase(Locale.ROOT))) {
            throw new SmackException("Cannot convert action to protocol: Invalid action name");
        }

        return protocolMap.get(action.toUpperCase(Locale.ROOT));
    }

    // Returns null for any flow without a follow-up.
    private Flow getDownstreamFlow(Flow flow) {
        return downstreamFlows.get(flow);
    }

    // Returns null when the protocol has no successor, which both callers turn into a
    // SmackException.
    private String getDownstreamProtocol(String currProtocol) {
        return downstreamProtocols.get(currProtocol);
    }

}
