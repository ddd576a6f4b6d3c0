/*
 * Provides a custom SASL mechanism for Smack that drives a multi-step JSON protocol through an
 * IProtocolOrchestrator. getAuthenticationText asks the callback handler which Flow to run,
 * gathers that flow's inputs through more callbacks, and returns the orchestrator's start message
 * as UTF-8 JSON. Each server challenge is decoded into a NewMessage and passed to the
 * orchestrator, whose reply goes back to the server. A null reply ends the flow, which either
 * marks authentication complete or reports completion to the client and sends an endFlow command.
 * After each orchestrator call, any output parameters are passed to the callback handler and then
 * cleared.
 */
package com.quarelio.android.base.xmpp.smack.sasl;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.QuareLioProtocolException;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.model.NameCallback;
import com.quarelio.android.base.xmpp.smack.model.TextInputCallback;
import com.quarelio.android.base.xmpp.smack.model.TextOutputCallback;
import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.protocol.ProtocolOutputHandler;
import com.quarelio.android.base.xmpp.smack.protocol.qi.IProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * SASL mechanism "QUARELIO" that runs one of several client flows over the SASL exchange. The
 * first flow is chosen through callbacks, and each server challenge is passed to the protocol
 * orchestrator. Only a finished RGVF_AUTH flow marks authentication as completed; the other flows
 * report through callbacks and then send an endFlow command.
 */
public class QuareLioMechanism extends SASLMechanism implements ProtocolOutputHandler {
    public static final String NAME = "QUARELIO";
    protected final Logger logger = Logger.getLogger(QuareLioMechanism.class.getName());
    /**
     * Completion texts handed to the callback handler in a TextOutputCallback when the matching
     * flow ends; RGVF_AUTH has none because its end sets completed instead.
     */
    private static final String RGST_COMPLETE = "RGST COMPLETE";
    private static final String RSPW_COMPLETE = "RSPW COMPLETE";
    private static final String RSP2_COMPLETE = "RSP2 COMPLETE";
    private static final String CHP2_COMPLETE = "CHP2 COMPLETE";

    /**
     * Set to true only in endFlow when an RGVF_AUTH flow finishes; checkIfSuccessfulOrThrow reads
     * it.
     */
    protected boolean completed;
    /**
     * Stored by authenticateInternal and used by every later step for input, output and error
     * callbacks, so it must be set before getAuthenticationText runs.
     */
    protected CallbackHandler callbackHandler;
    /**
     * Holds the protocol state across calls: startFlow begins a flow, doFlow advances it per
     * challenge, endFlow moves to the next flow, and its output map is drained by handleOutputs.
     */
    protected IProtocolOrchestrator orchestrator;

    // The instance that newInstance() handed out last
    QuareLioMechanism mInstance;

    public QuareLioMechanism(IProtocolOrchestrator orchestrator) {
        this.orchestrator = orchestrator;
        completed = false;
    }

    /**
     * Only keeps the handler; nothing is sent here, and the actual first message is built in
     * getAuthenticationText.
     */
    protected void authenticateInternal(CallbackHandler cbh) throws SmackException {
        callbackHandler = cbh;
    }

    /**
     * Builds the first client message, in two callback rounds: first the flow name, then that
     * flow's inputs collected into params under fixed keys the orchestrator reads.
     */
    protected byte[] getAuthenticationText() throws SmackException {
        try {
            // Get flow to start from callback
            Map<String,Object> params = new HashMap<>();
            TextInputCallback flowCallback = new TextInputCallback(FLOW_PROMPT);
            try {
                callbackHandler.handle(new Callback[]{flowCallback});
            } catch (IOException | UnsupportedCallbackException e) {
                throw new SmackException(String.format("Failed to obtain user input from callbacks: %s", e.getMessage()));
            }
            // The callback text must be an exact Flow constant name, such as "RSPW"; Enum.valueOf
            // throws IllegalArgumentException for anything else.
            final Flow flowToStart = Flow.valueOf(flowCallback.getText());

            // Get user input for the start request of the respective flow from callback
            switch (flowToStart) {
                case RGVF_AUTH:
                    TextInputCallback emailRGVFCallback = new TextInputCallback(EMAIL_PROMPT);
                    NameCallback firstNameCallback = new NameCallback(FIRSTNAME_PROMPT);
                    NameCallback lastNameCallback = new NameCallback(LASTNAME_PROMPT);
                    PasswordCallback passwordCallback = new PasswordCallback(PASSWORD_PROMPT, false);
                    // The " " defaults are what the handler's getText returns if it leaves these
                    // two prompts unset, so createCrypto and metaData always get a value.
                    TextInputCallback createRSAKeyCallback = new TextInputCallback(ENCRYPTO_PROMPT, " ");
                    TextInputCallback metaDataCallback = new TextInputCallback(METADATA_PROMPT, " ");
                    try {
                        callbackHandler.handle(new Callback[] {emailRGVFCallback, firstNameCallback, lastNameCallback, passwordCallback, createRSAKeyCallback, metaDataCallback});
                        // Only RGVF_AUTH and RGST set the inherited authenticationId, both from
                        // the email answer; the other flows leave it untouched.
                        authenticationId = emailRGVFCallback.getText();
                        params.put("email", authenticationId);

                        logger.info("First name = " + firstNameCallback.getName() + " lastname = " + lastNameCallback.getName());

                        params.put("firstname", firstNameCallback.getName());
                        params.put("lastname", lastNameCallback.getName());

                        // A null char array from the handler becomes a null password rather than
                        // the string "null".
                        password = passwordCallback.getPassword() != null ? String.valueOf(passwordCallback.getPassword()) : null;

                        params.put("password", password);
                        params.put("createCrypto", createRSAKeyCallback.getText());
                        params.put("metaData", metaDataCallback.getText());

                    } catch(Exception e) {
                        throw new SmackException(String.format("Failed to obtain user input from callbacks: %s", e.getMessage()));
                    }
                    break;
                case RSPW:
                    TextInputCallback qiidRSPWCallback = new TextInputCallback(QIID_PROMPT);
                    try {
                        callbackHandler.handle(new Callback[] { qiidRSPWCallback });
                        params.put("qiid", qiidRSPWCallback.getText());
                    } catch (Exception e) {
                        throw new SmackException(String.format("Failed to obtain user input from callbacks: %s", e.getMessage()));
                    }
                    break;
                case RGST:
                    TextInputCallback emailRGSTCallback = new TextInputCallback(EMAIL_PROMPT);
                    // companyId defaults to "-1" and is parsed with Integer.valueOf; a non-numeric
                    // answer throws NumberFormatException, which the catch below turns into a
                    // SmackException.
                    TextInputCallback companyIdRGSTCallback = new TextInputCallback(COMPANYID_PROMPT, "-1");
                    TextInputCallback metaDataRGSTCallback = new TextInputCallback(METADATA_PROMPT, " ");
                    try {
                        callbackHandler.handle(new Callback[] { emailRGSTCallback, companyIdRGSTCallback, metaDataRGSTCallback });
                        authenticationId = emailRGSTCallback.getText();
                        params.put("email", authenticationId);
                        params.put("companyId", Integer.valueOf(companyIdRGSTCallback.getText()));
                        params.put("metaData", metaDataRGSTCallback.getText());
                    } catch(Exception e) {
                        throw new SmackException(String.format("Failed to obtain user input from callbacks: %s", e.getMessage()));
                    }
                    break;
                case RSP2:
                    TextInputCallback emailRSP2Callback = new TextInputCallback(EMAIL_PROMPT);
                    // Unlike RGVF_AUTH and RGST, these metadata prompts have no default, so an
                    // unanswered prompt puts whatever getText returns into params.
                    TextInputCallback metaDataRSP2Callback = new TextInputCallback(METADATA_PROMPT);
                    try {
                        callbackHandler.handle(new Callback[] { emailRSP2Callback, metaDataRSP2Callback });
                        params.put("email", emailRSP2Callback.getText());
                        params.put("metaData", metaDataRSP2Callback.getText());
                    } catch (Exception e) {
                        throw new SmackException(String.format("Failed to obtain user input from callbacks: %s", e.getMessage()));
                    }
                    break;
                case CHP2:
                    TextInputCallback emailCHP2Callback = new TextInputCallback(EMAIL_PROMPT);
                    TextInputCallback resetcodeCHP2Callback = new TextInputCallback(RESETCODE_PROMPT);
                    TextInputCallback newPassCHP2Callback = new TextInputCallback(PASSWORDNEW_PROMPT);
                    TextInputCallback metaDataCHP2Callback = new TextInputCallback(METADATA_PROMPT);
                    try {
                        callbackHandler.handle(new Callback[] { emailCHP2Callback, resetcodeCHP2Callback, newPassCHP2Callback, metaDataCHP2Callback });
                        params.put("email", emailCHP2Callback.getText());
                        params.put("resetcode", resetcodeCHP2Callback.getText());
                        params.put("passwordNew", newPassCHP2Callback.getText());
                        params.put("metaData", metaDataCHP2Callback.getText());
                    } catch (Exception e) {
                        throw new SmackException(String.format("Failed to obtain user input from callbacks: %s", e.getMessage()));
                    }
                    break;
                default:
                    throw new SmackException("Unknown flow: " + flowToStart);
            }

            // To send the start request message to the SASL server to start off the flow
            final NewMessage outMsg = orchestrator.startFlow(flowToStart, params);
            // Runs after startFlow so any outputs the orchestrator produced while starting are
            // delivered to the client before the start request is returned.
            handleOutputs();
            logger.info(String.format("Message to be sent to server: %s M%d", outMsg.getAction(), outMsg.getStep()));
            return messageToBytes(outMsg);
        } catch (QuareLioProtocolException e) {
            // Protocol errors here are rethrown as SmackException, unlike in evaluateChallenge,
            // where they are answered with a terminate command.
            logger.info(String.format("A %s protocols error has occurred creating the Start Request of the %s flow: %s",
                    e.isClientError() ? "client" : "server", orchestrator.getCurrFlow(), e.toString()));
            throw new SmackException(e.getMessage(), e);
        }
    }

    /**
     * A session that ran only RSPW, RSP2 or CHP2 reaches this with completed still false and
     * throws, because only the RGVF_AUTH branch of endFlow sets it.
     */
    public void checkIfSuccessfulOrThrow() throws SmackException {
        if (!completed) {
            throw new SmackException("Missing valid server response");
        }
    }

    @Override
    protected SASLMechanism newInstance() {
        // Each authentication gets its own object, so no completed flag, callback handler or
        // orchestrator state is left over from an earlier one.
        mInstance = new QuareLioMechanism(new ProtocolOrchestrator());

        // The returned mechanism gets a fresh ProtocolOrchestrator, not the orchestrator this
        // object was built with.
        return mInstance;
    }

    /**
     * Handles one server challenge: the UTF-8 bytes are parsed as JSON into a NewMessage and
     * passed to doFlow, and outputs are relayed before the reply is returned.
     */
    @Override
    protected byte[] evaluateChallenge(byte[] challenge) throws SmackException {
        try {
            String challengeString = new String(challenge, StandardCharsets.UTF_8);
            logger.info(String.format("Challenge received from SASL server: %s", challengeString));

            final NewMessage receivedMsg = (NewMessage) NewMessage.decodeJson(challengeString, NewMessage.class);
            final NewMessage responseMsg = orchestrator.doFlow(receivedMsg);
            handleOutputs();

            // A null reply from doFlow means the orchestrator has nothing more to send for this
            // flow, so endFlow decides the closing bytes; otherwise the reply's JSON is sent.
            return (responseMsg != null) ? messageToBytes(responseMsg) : endFlow();
        } catch (QuareLioProtocolException e) {
            logger.info(String.format("A %s protocols error has occurred evaluating server challenge during the %s flow: %s",
                    e.isClientError() ? "client" : "server", orchestrator.getCurrFlow(), e.toString()));
            // Returning onError's bytes instead of throwing keeps the exchange going long enough
            // to send the server a terminate command.
            return onError(e.getMessage(), e.getCause().toString(), e.isClientError());
        } // No need to catch SmackException, this can just be propagated
    }

    /**
     * Finishes the current flow. currFlow is read before orchestrator.endFlow() is called, and
     * nextFlow is what that call returns; the two together choose the result.
     */
    protected byte[] endFlow() throws SmackException {
        final Flow currFlow = orchestrator.getCurrFlow();
        final Flow nextFlow = orchestrator.endFlow();
        // After RGST the only accepted next flow is RGVF_AUTH; the client gets RGST_COMPLETE and
        // the server gets, for example, {"command":"endFlow","flow":"RGST"}.
        if (currFlow == Flow.RGST) {
                switch (nextFlow) {
                    case RGVF_AUTH:
                        // Trigger output callback to client to indicate the success of RGST flow
                        try {
                            logger.info("Registration is completed.  Trigger registration callback.");
                            TextOutputCallback rgstCompleteCallback = new TextOutputCallback(0, RGST_COMPLETE);
                            callbackHandler.handle(new Callback[]{rgstCompleteCallback});
                        } catch (Exception e) {
                            throw new SmackException(String.format("Failed to trigger registration callback: %s", e.getMessage()));
                        }
                        final String endRGSTMsg = endFlowMessage(currFlow.toString());
                        logger.info(String.format("Sending End Flow command to SASL server to conclude this flow: %s", endRGSTMsg));
                        logger.info(String.format("Next Flow: %s", nextFlow.toString()));

                        return endRGSTMsg.getBytes(StandardCharsets.UTF_8);
                    default:
                        throw new SmackException(String.format("Cannot proceed from %s to an invalid flow %s", currFlow, nextFlow));
                }
            } else if (currFlow == Flow.RGVF_AUTH) {
                // Authentication is completed at this stage
                logger.info("SASL Authentication is completed");
                // Returning null gives the server no response bytes; this is the single place that
                // lets checkIfSuccessfulOrThrow pass.
                completed = true;
                // No more response
                return null;
            } else {
                // Trigger output callback to client
                String callbackMsg;
                // Maps each remaining finished flow to its completion text, for example CHP2 to
                // "CHP2 COMPLETE"; any other flow is rejected with a SmackException.
                switch (currFlow) {
                    case RSPW:
                        callbackMsg = RSPW_COMPLETE;
                        break;
                    case RSP2:
                        callbackMsg = RSP2_COMPLETE;
                        break;
                    case CHP2:
                        callbackMsg = CHP2_COMPLETE;
                        break;
                    default:
                        final String errorMsg = String.format("Unknown flow: %s", currFlow.toString());
                        logger.info(errorMsg);
                        throw new SmackException(errorMsg);
                }
                try {
                    logger.info(String.format("%s completed. Trigger callback.", currFlow.toString()));
                    TextOutputCallback callbackFlowsImpl = new TextOutputCallback(0, callbackMsg);
                    callbackHandler.handle(new Callback[]{callbackFlowsImpl});
                } catch (IOException | UnsupportedCallbackException e) {
                    throw new SmackException(String.format("Failed to trigger callback: %s", e.getMessage()));
                }
                // The flow name comes from Flow.toString(), so the server sees the enum constant
                // name, such as {"command":"endFlow","flow":"RSPW"}.
                final String endMsgFlows = endFlowMessage(currFlow.toString());
                logger.info(String.format("Sending End Flow command to SASL server to conclude this flow: %s", endMsgFlows));

                return endMsgFlows.getBytes(StandardCharsets.UTF_8);
            }
    }

    /**
     * Reports the error to the client as "code - detail" in a type 2 callback, unlike the type 0
     * used for normal outputs, then builds the terminate command; only the code, not the detail,
     * goes to the server.
     */
    protected byte[] onError(final String errorCode, final String errorDetail, final boolean isClientError) throws SmackException {
        logger.info("Trigger error callback to client");
        // The code is what the terminate command carries, so a null code throws instead of sending
        // a command without one.
        if (errorCode == null) {
            throw new SmackException("Cannot trigger error callback or send Terminate command to the server with an empty error code");
        }
        try {
            final TextOutputCallback errorCallback = new TextOutputCallback(2, String.format("%s - %s", errorCode, errorDetail));
            callbackHandler.handle(new Callback[] { errorCallback });
        } catch (Exception e) {
            throw new SmackException(String.format("Failed to trigger error callback to client: %s", e.getMessage()));
        }
        // Send command to the SASL server to terminate XMPP
        final String terminateCmd = onErrorMessage(errorCode, isClientError);
        logger.info(String.format("Sending Terminate command to the SASL server upon error: %s", terminateCmd));

        return terminateCmd.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a two-field JSON object with Jackson; for flowId "RSP2" the result is
     * {"command":"endFlow","flow":"RSP2"}.
     */
    private String endFlowMessage(final String flowId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objNode = mapper.getNodeFactory().objectNode();
        objNode.put("command", "endFlow");
        objNode.put("flow", flowId);
        return objNode.toString();
    }

    private String onErrorMessage(final String errorDetails, final boolean isClientError) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objNode = mapper.getNodeFactory().objectNode();
        // The command name tells the server which side failed; for a client error with code "E1"
        // the result is {"command":"terminateOnClientError","error":"E1"}.
        objNode.put("command", isClientError ? "terminateOnClientError" : "terminateOnServerError");
        objNode.put("error", errorDetails);
        return objNode.toString();
    }

    /**
     * Turns each entry of the orchestrator's output map into a "key - value" TextOutputCallback,
     * such as "qiid - 42", and hands them all to the handler in one call.
     */
    public void handleOutputs() throws SmackException {
        final Map<String, Object> outputParams = orchestrator.getOutputMap();
        // A null map means no outputs and the map is not cleared; an empty map still calls the
        // handler with an empty array.
        if (outputParams != null) {
            try {
                final List<Callback> callbacks = new ArrayList<Callback>();
                for (Map.Entry<String,Object> e : outputParams.entrySet()) {
                    logger.info(String.format("Trigger output callback for param %s", e.getKey()));
                    callbacks.add(new TextOutputCallback(0, String.format("%s - %s", e.getKey(), e.getValue())));
                }
                callbackHandler.handle(callbacks.toArray(new Callback[callbacks.size()]));

            } catch (Exception e) {
                throw new SmackException(String.format("Failed to trigger output callback to client: %s", e.getMessage()));
            } finally {
                logger.info("Clearing protocol orchestrator's output map");
                orchestrator.clearOutputMap();
            }
        }
    }

    /**
     * Converts an orchestrator message to the UTF-8 bytes of its JSON; a null message or a null
     * JSON string throws rather than sending nothing.
     */
    private byte[] messageToBytes(final NewMessage message) throws SmackException {
        // This method is to convert the NewMessage the protocol orchestrator created into the byte array to send to the server through SaslMechanism#authenticate()
        if (message == null) {
            logger.info("Cannot send an empty message to the server");
            throw new SmackException("Cannot send an empty message to the server");
        } else {
            final String json = message.getJson();
            if (json != null) {
                byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
                logger.info(String.format("Return %s M%d message to be sent to the SASL server: %d",
                        message.getAction(), message.getStep(), jsonBytes.length));
                return jsonBytes;
            } else {
                String errorMsg = String.format("Failed to get json of the %s message", message.getAction());
                logger.info(errorMsg);
                throw new SmackException(errorMsg);
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Smack uses this value to order mechanisms that both sides support when it picks one.
     */
    @Override
    public int getPriority() {
        return 110;
    }

    /**
     * Prompt strings set on the input callbacks; several flows share one prompt, for example EMAIL
     * is asked in RGVF_AUTH, RGST, RSP2 and CHP2, so a handler tells fields apart by prompt, not
     * by flow.
     */
    private static final String FLOW_PROMPT = "FLOW";

    private static final String EMAIL_PROMPT = "EMAIL";

    private static final String FIRSTNAME_PROMPT = "FIRSTNAME";

    private static final String LASTNAME_PROMPT = "LASTNAME";

    private static final String PASSWORD_PROMPT = "PASSWORD";

    /**
     * Asked only in CHP2, as a TextInputCallback, whereas PASSWORD is asked in RGVF_AUTH through a
     * PasswordCallback.
     */
    private static final String PASSWORDNEW_PROMPT = "PASSWORDNEW";

    private static final String COMPANYID_PROMPT = "COMPANYID";

    /**
     * Asked only in RGVF_AUTH, with a " " default; its answer is stored under the createCrypto
     * key.
     */
    private static final String ENCRYPTO_PROMPT = "ENCRYPTO";

    /**
     * Asked only in RSPW, which needs no other input; its answer is stored under the qiid key.
     */
    private static final String QIID_PROMPT = "QIID";

    private static final String RESETCODE_PROMPT = "RESETCODE";

    /**
     * Asked in every flow except RSPW; only RGVF_AUTH and RGST give it a " " default.
     */
    private static final String METADATA_PROMPT = "METADATA";
}
