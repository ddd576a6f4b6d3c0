package com.quarelio.android.base.xmpp.smack.packets.qi;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.QuareLioProtocolException;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQValidatorException;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessor;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessorFactoryMaker;
import com.quarelio.android.base.xmpp.smack.models.validators.IQValidator;
import com.quarelio.android.base.xmpp.smack.models.validators.IQValidatorFactory;
import com.quarelio.android.base.xmpp.smack.protocol.ProtocolOutputHandler;
import com.quarelio.android.base.xmpp.smack.protocol.qi.IProtocolOrchestrator;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * This class represents a listener for the QI protocol's IQ packet.
 * Primarily it is used for handling the IQ from the server and
 * creating the new IQ to be sent to the server.
 */
public class QiIQListener implements StanzaListener, ProtocolOutputHandler {
    // Map keys and completion values passed to the client handler.
    protected static final String ENCR_COMPLETE = "ENCR COMPLETE";
    protected static final String DECR_COMPLETE = "DECR COMPLETE";
    protected static final String KSV2_COMPLETE = "KSV2 COMPLETE";
    protected static final String UNSH_COMPLETE = "UNSH COMPLETE";
    protected static final String CHPW_COMPLETE = "CHPW COMPLETE";
    protected static final String QLUP_COMPLETE = "QLUP COMPLETE";
    protected static final String CGRP_COMPLETE = "CGRP COMPLETE";
    protected static final String JGRP_COMPLETE = "JGRP COMPLETE";
    protected static final String LGRP_COMPLETE = "LGRP COMPLETE";
    protected static final String GAUT_COMPLETE = "GAUT COMPLETE";
    protected static final String RESULT = "RESULT";
    protected static final String ERROR = "ERROR";
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    protected IQValidator<QiIQ> validator;
    protected IProtocolOrchestrator orchestrator;
    /**
     * Set only in endFlow, once the orchestrator reports that no further flow remains.
     */
    protected boolean completed;
    protected XMPPConnection connection;
    /**
     * Must be set through addHandler before any output, completion or error is delivered. The
     * onError methods catch and only log a failing handler, but handleOutputs rethrows it as
     * SmackException.
     */
    protected Consumer<Map<String, Object>> handler;

    /**
     * Constructor for the QiIQListener class
     *
     * @param orchestrator the protocol orchestrator
     * @param connection   the xmpp connection
     */
    public QiIQListener(IProtocolOrchestrator orchestrator, XMPPConnection connection) {
        this.orchestrator = orchestrator;
        // The same validator checks both outgoing requests and incoming responses for the QI
        // namespace.
        validator = IQValidatorFactory.getInstance().createIQValidator(QiIQ.NAMESPACE);
        this.connection = connection;
        completed = false;
    }

    /**
     * Starts a flow with given input map.
     *
     * @param flow  The flow to start
     * @param input Input data
     * @param from  The FROM field of the message
     * @param to    The TO field of the message
     *
     * @return IQ packet
     * @throws SmackException when failed to start flow or send the outgoing IQ
     */
    public IQ startRequest(Flow flow, Map<String, Object> input, String from, String to) throws SmackException {
        try {
            // Start flow first
            NewMessage request = orchestrator.startFlow(flow, input);
            // Called straight after startFlow, so output produced when the flow starts reaches the
            // handler and the output map is cleared before the next step.
            handleOutputs();

            // Convert to IQ
            IQ iqRequest = toIQ(request, IQ.Type.set);

            // If either address fails to parse, the exception is only printed and that field stays
            // null. The IQ is then validated with it unset.
            Jid fromJid = null;
            Jid toJid = null;
            try {
                fromJid = JidCreate.from(from);
                toJid = JidCreate.from(to);
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }

            // Set the From and To fields
            iqRequest.setFrom(fromJid);
            iqRequest.setTo(toJid);

            // Validate the IQ request stanza
            if (!validator.validateIQRequest((QiIQ) iqRequest)) {
                throw new IQValidatorException("Validation of client request IQ failed");
            }

            logger.info(String.format("%s Start Request %s has been successfully validated.  Returning IQ to be sent to server...", ((QiIQ) iqRequest).getAction(), iqRequest.getStanzaId()));
            return iqRequest;
        } catch (QuareLioProtocolException e) {
            // Protocol and validation failures both reach the caller as SmackException, with the
            // original exception as the cause.
            logger.info(String.format("A %s protocols error has occurred creating the Start Request of the %s flow: %s", e.isClientError() ? "client" : "server", orchestrator.getCurrFlow(), e.toString()));

            throw new SmackException(e.getMessage(), e);
        } catch (IQValidatorException e) {
            logger.info(e.getMessage());

            throw new SmackException(e.getMessage(), e);
        }
    }

    /**
     * Processes the received stanza packet. This packet may not be null.
     *
     * @param stanza the received packet
     * @throws SmackException.NotConnectedException when failed to send an outgoing IQ
     */
    @Override
    public void processStanza(Stanza stanza) throws SmackException.NotConnectedException {
        try {
            // Relies on the listener being registered behind a filter such as QiIQFilter, which
            // lets only QiIQ through.
            QiIQ packet = (QiIQ) stanza;

            // Validate the incoming IQ response
            if (!validator.validateIQResponse(packet)) {
                throw new IQValidatorException("Validation of server response IQ failed");
            }

            // A null or empty error continues the flow; anything else goes to the error callback
            // and ends processing of this stanza.
            String error = getError(packet);
            if (error == null || error.length() == 0) {
                // Convert to NewMessage
                NewMessage message = fromIQ((IQ) stanza);

                // Process the message
                NewMessage response = orchestrator.doFlow(message);
                // Outputs go to the handler before the reply is built. If the handler throws, the
                // resulting SmackException is caught below, reported through onError, and no reply
                // is sent.
                handleOutputs();

                // Process the message to get the new message to send to server
                if (response != null) {
                    // Send the new message to the server
                    IQ iq = toIQ(packet, response, IQ.Type.set);

                    // Validate the IQ request stanza
                    if (!validator.validateIQRequest((QiIQ) iq)) {
                        throw new IQValidatorException("Validation of client request IQ failed");
                    }

                    logger.info(String.format("%s QiIQ %s has been successfully validated.  Sending to server...", ((QiIQ) iq).getAction(), iq.getStanzaId()));
                    connection.sendStanza(iq);
                } else {
                    // No more messages to send.  The flow is completed
                    endFlow();
                }
            } else {
                // Log and trigger error callback to client
                onError(error);
            }
        } catch (QuareLioProtocolException e) {
            logger.info(String.format("A %s protocols error has occurred processing server IQ during the %s flow: %s", e.isClientError() ? "client" : "server", orchestrator.getCurrFlow(), e.toString()));

            // Protocol errors are reported as the message followed by the cause text; the client
            // or server flag only affects the log line.
            onError(e.getMessage(), e.getCause().toString(), e.isClientError());
        } catch (IQValidatorException | InterruptedException e) {
            logger.info(e.getMessage());

            onError(e.toString());
        } catch (SmackException e) {
            onError(e.toString());
        }
    }

    /**
     * Ends the current flow and its callback is triggered if applicable
     */
    protected void endFlow() {
        // Captured before endFlow() so the callback chosen is for the flow that just ran, whatever
        // getCurrFlow reports afterwards.
        Flow currentFlow = orchestrator.getCurrFlow();

        // Only a null return from endFlow() counts as completion. Otherwise nothing is reported
        // and completed stays false.
        if (orchestrator.endFlow() == null) {
            // Each case sends a single-entry map, for example {"RESULT": "ENCR COMPLETE"}. A
            // handler failure is reported through onError, which calls the same handler again. A
            // flow with no case here sends no callback but still marks completion.
            switch (currentFlow) {
                case ENCR:
                    try {
                        logger.info("Encryption is completed.  Trigger encryption callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, ENCR_COMPLETE);
                        handler.accept(results);
                    } catch (Exception e) {
                        String messageToLog = String.format("Failed to trigger encryption callback: %s", e.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                case DECR:
                    try {
                        logger.info("Decryption is completed.  Trigger decryption callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, DECR_COMPLETE);
                        handler.accept(results);
                    } catch (Exception e) {
                        String messageToLog = String.format("Failed to trigger decryption callback: %s", e.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                case KSV2:
                    try {
                        logger.info("KeyShare is completed.  Trigger key share callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, KSV2_COMPLETE);
                        handler.accept(results);
                    } catch (Exception e) {
                        String messageToLog = String.format("Failed to trigger key share callback: %s", e.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                case UNSH:
                    try {
                        logger.info("KeyUnshare is completed.  Trigger key unshare callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, UNSH_COMPLETE);
                        handler.accept(results);
                    } catch (Exception e) {
                        String messageToLog = String.format("Failed to trigger key unshare callback: %s", e.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                case CHPW:
                    try {
                        logger.info("ChangePassword is completed.  Trigger ChangePassword callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, CHPW_COMPLETE);
                        handler.accept(results);
                    } catch (Exception e) {
                        String messageToLog = String.format("Failed to trigger ChangePassword callback: %s", e.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                case QLUP:
                    try {
                        logger.info("QloudUpload is completed.  Trigger qloud upload callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, QLUP_COMPLETE);
                        handler.accept(results);
                    } catch (Exception e) {
                        String messageToLog = String.format("Failed to trigger qloud upload callback: %s", e.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                case CGRP:
                    try {
                        logger.info("CreateGroup is completed. Trigger CreateGroup callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, CGRP_COMPLETE);
                        handler.accept(results);
                    } catch (Exception ex) {
                        String messageToLog = String.format("Failed to trigger CreateGroup callback: %s", ex.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                case JGRP: {
                    try {
                        logger.info("JoinGroup is completed. Trigger JoinGroup callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, JGRP_COMPLETE);
                        handler.accept(results);
                    } catch (Exception ex) {
                        String messageToLog = String.format("Failed to trigger JoinGroup callback: %s", ex.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                }
                case LGRP: {
                    try {
                        logger.info("LeaveGroup is completed. Trigger LeaveGroup callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, LGRP_COMPLETE);
                        handler.accept(results);
                    } catch (Exception ex) {
                        String messageToLog = String.format("Failed to trigger LeaveGroup callback: %s", ex.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                }
                case GAUT: {
                    try {
                        logger.info("GenGroupAuth is completed. Trigger GenGroupAuth callback.");
                        Map<String, Object> results = new HashMap<>();
                        results.put(RESULT, GAUT_COMPLETE);
                        handler.accept(results);
                    } catch (Exception ex) {
                        String messageToLog = String.format("Failed to trigger GenGroupAuth callback: %s", ex.getMessage());
                        logger.info(messageToLog);

                        // Trigger error callback if defined
                        onError(messageToLog);
                    }
                    break;
                }
            }
            logger.info("All flows completed");
            // Set even when the completion callback failed.
            completed = true;
        }
    }

    /**
     * Checks the IQ packet for an error.
     *
     * @param packet Incoming IQ packet
     * @return null if there is no error message or error field, otherwise the error message
     */
    protected String getError(QiIQ packet) {
        IQ.Type type = packet.getType();
        if (type == IQ.Type.error) {
            // An IQ of type error yields the text of its stanza error. Set and get types always
            // return null here.
            return packet.getError().toString();
        }

        // A result packet carries a protocol error in its err field
        else if (type == IQ.Type.result) {
            String err = packet.getErr();
            if (err != null) {
                // For example, err "timeout" with no stack trace gives "timeout - null".
                return String.format("%s - %s", err, packet.getStackTrace());
            }
        }

        return null;
    }

    /**
     * Invoke the callback function for each error
     *
     * @param error The error message
     */
    protected void onError(String error) {
        logger.info("Trigger error callback to client");

        // A null message is only logged. A failing handler is logged and not rethrown, so
        // reporting an error never throws.
        if (error != null) {
            try {
                Map<String, Object> errMap = new HashMap<>();
                errMap.put(ERROR, error);
                handler.accept(errMap);
            } catch (Exception ex) {
                logger.info(String.format("Failed to trigger error callback to client: %s", ex.getMessage()));
            }
        } else {
            logger.info("Failed to trigger error callback to client with an empty error message");
        }
    }

    /**
     * Invoke the callback function for protocol errors
     *
     * @param error       The error message
     * @param clientError True if this is a client error; False if this is a server error
     */
    protected void onError(String error, boolean clientError) {
        // clientError only changes the log line; the handler receives the same single ERROR entry.
        logger.info(String.format("Trigger error callback to client: %s protocol error", clientError ? "client" : "server"));

        if (error != null) {
            try {
                Map<String, Object> errMap = new HashMap<>();
                errMap.put(ERROR, error);
                handler.accept(errMap);
            } catch (Exception ex) {
                logger.info(String.format("Failed to trigger error callback to client: %s", ex.getMessage()));
            }
        } else {
            logger.info("Failed to trigger error callback to client with an empty error message");
        }
    }

    /**
     * Invoke the callback function for protocol errors with an additional detail
     *
     * @param error  The error message
     * @param code   Detail appended to the error message
     * @param client True if this is a client error; False if this is a server error
     */
    protected void onError(String error, String code, boolean client) {
        logger.info(String.format("Trigger error callback to client: %s protocol error", client ? "client" : "server"));

        if (error != null) {
            try {
                Map<String, Object> errMap = new HashMap<>();
                // The message and detail are joined as "error - code", for example "Bad step -
                // java.io.IOException".
                errMap.put(ERROR, String.format("%s - %s", error, code));
                handler.accept(errMap);
            } catch (Exception ex) {
                logger.info(String.format("Failed to trigger error callback to client: %s", ex.getMessage()));
            }
        } else {
            logger.info("Failed to trigger error callback to client with an empty error code");
        }
    }

    /**
     * Handles the output produced by each flow by passing it to the client handler.
     *
     * @throws SmackException Failed to call the data callback
     */
    @Override
    public void handleOutputs() throws SmackException {
        Map<String, Object> output = orchestrator.getOutputMap();
        // A null or empty map neither calls the handler nor clears the map.
        if (output != null && output.size() != 0) {
            try {
                // Invoke callback
                logger.info("Trigger output callback");
                handler.accept(output);
            } catch (Exception e) {
                // The client handler can throw its own exception
                throw new SmackException(String.format("Failed to trigger output callback to client: %s", e.getMessage()));
            } finally {
                // Clear the map after each invocation
                logger.info("Clearing protocol orchestrator's output map");
                // Cleared in finally, even when the handler throws, so the same outputs are never
                // delivered twice.
                orchestrator.clearOutputMap();
            }
        }
    }

    /**
     * Converts a NewMessage packet into a IQ packet.
     * Stanza id, to and from are NOT set.
     *
     * @param message New message to be converted to IQ
     * @param type    The type of the IQ message packet
     * @return Converted message packet
     * @throws SmackException if failed to create the IQ processor
     */
    protected IQ toIQ(NewMessage message, IQ.Type type) throws SmackException {
        return toIQ(null, null, null, message, type);
    }

    /**
     * Converts a NewMessage packet into a IQ packet
     *
     * @param stanzaId   Stanza id of the IQ packet
     * @param to         The TO field of the IQ packet
     * @param from       The FROM field of the IQ packet
     *
     * @param newMessage NewMessage to convert
     * @param type       Type of IQ packet
     * @return Converted IQ packet
     * @throws SmackException Failed to find an appropriate IQ processor
     */
    protected IQ toIQ(String stanzaId, String to, String from, NewMessage newMessage, IQ.Type type) throws SmackException {
        try {
            if (newMessage == null) {
                logger.info("Cannot convert an empty message");
                throw new SmackException("Cannot convert an empty message");
            }
            //noinspection unchecked
            IQProcessor processor = new IQProcessorFactoryMaker().createIQProcessorFactory(QiIQ.NAMESPACE)
                    .createProcessor(QiIQ.NAMESPACE, newMessage.getAction().toUpperCase());
            if (processor == null) {
                logger.info("Failed to create IQProcessor");
                throw new SmackException("Failed to create IQProcessor");
            }

            return processor.toIQ(stanzaId, to, from, newMessage, type);
        } catch (IQValidatorException e) {
            throw new SmackException(String.format("Failed to convert to IQ packet due to a validation error: %s", e.toString()), e);
        } catch (IQProcessorException e) {
            throw new SmackException(String.format("Failed to convert to IQ packet due to a processing error: %s", e.toString()), e);
        }
    }

    /**
     * Converts a NewMessage packet into an IQ packet replying to the given IQ.
     * The stanza id is reused and the to and from fields are taken from the given IQ.
     *
     * @param iq      The IQ being replied to
     * @param message NewMessage to convert
     * @param type    Type of IQ packet
     * @return Converted IQ packet
     * @throws SmackException Failed to find an appropriate IQ processor
     */
    protected IQ toIQ(QiIQ iq, NewMessage message, IQ.Type type) throws SmackException {
        // The given IQ must have both to and from set; if either is missing, toString throws a
        // NullPointerException.
        return toIQ(iq.getStanzaId(), iq.getTo().toString(), iq.getFrom().toString(), message, type);
    }

    /**
     * Converts an IQ packet into a NewMessage.
     *
     * @param stanza The message to convert
     * @return Converted message
     * @throws SmackException Failed to find an appropriate IQ processor
     */
    protected NewMessage fromIQ(IQ stanza) throws SmackException {
        try {
            if (stanza == null) {
                logger.info("Cannot convert an empty IQ");
                throw new SmackException("Cannot convert an empty IQ");
            }
            QiIQ iq = (QiIQ) stanza;
            //noinspection unchecked
            IQProcessor processor = new IQProcessorFactoryMaker().createIQProcessorFactory(QiIQ.NAMESPACE)
                    .createProcessor(QiIQ.NAMESPACE, iq.getAction());
            if (processor == null) {
                logger.info("Failed to create IQProcessor");
                throw new SmackException("Failed to create IQProcessor");
            }
            return (NewMessage) processor.fromIQ(iq);
        } catch (IQValidatorException e) {
            throw new SmackException(String.format("Failed to convert from IQ packet due to a validation error: %s", e.toString()), e);
        } catch (IQProcessorException e) {
            throw new SmackException(String.format("Failed to convert from IQ packet due to a processing error: %s", e.toString()), e);
        }
    }

    /**
     * Add an output handler function invoked after each server message is processed. The function handles the output of the flow. Must be not null.
     *
     * @param handler our output handler
     */
    public void addHandler(Consumer<Map<String, Object>> handler) {
        // Replaces any earlier handler; only one handler is held at a time.
        this.handler = handler;
    }

    /**
     * Interface for a factory to create QiIQListener instance.
     */
    public interface QiIQListenerFactory {
        QiIQListener create(XMPPConnection connection);
    }
}
