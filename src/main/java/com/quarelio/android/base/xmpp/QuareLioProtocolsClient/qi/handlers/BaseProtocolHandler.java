/*
 * Runs a protocol exchange as a small state machine. handleMessage takes a message and calls the
 * subclass hook that matches its state: preHandle when a flow or stage starts, handle for a step,
 * and postHandle for the last step. Each returned message is fed back in until one reaches
 * END_STEP, END_STAGE, END_FLOW or ERROR. Subclasses report results through setOutputParam into a
 * per-instance map, which is attached to that final response. Helpers build device metadata from
 * the Metadata singleton, read and write whole files, and make step timestamps.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Metadata;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.QuareLioProtocolException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.protocolmessages.MessageMetadata;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.json.JSONException;

public abstract class BaseProtocolHandler implements ProtocolHandler {

    protected static final String ENCODING = "UTF-8";

    /**
     * Only used to create the nested CRUP handler in the START_CRYPTO case.
     */
    protected ProtocolHandlerFactory handlerFactory = ProtocolHandlerFactory.getInstance();
    /**
     * Named after the concrete subclass, so each log line shows which protocol handler wrote it.
     */
    protected final Logger logger;
    protected final String action;
    /**
     * Lives as long as the handler instance. Values set in any step stay and are attached to every
     * later response of any handleMessage call once the map is non-empty.
     */
    protected final Map<String, Object> outputs;

    public BaseProtocolHandler(String action) {
        this.logger = Logger.getLogger(this.getClass().getSimpleName());
        this.action = action;
        this.outputs = new HashMap<>();
    }

    @Override
    public IProtocolMessage handleMessage(IProtocolMessage message) throws ProtocolHandlerException {

        IProtocolMessage response = null;

        try {
            // Each pass turns one message into one response. The response becomes the next message
            // unless its state is terminal, so a chain such as START_FLOW, then START_STEP, then
            // END_STEP completes in a single call.
            while (true) {
                switch (message.getState()) {

                    case START_FLOW:
                        // Only these action codes may open a flow. Any other code is rejected
                        // before preHandle runs, so a new protocol must also be listed here.
                        switch (message.getAction()) {
                            case "RGST":
                                logger.info("Start of the RGST flow");
                                break;
                            case "RGVF":
                                logger.info("Start of the RGVF_AUTH flow");
                                break;
                            case "CRUP":
                                logger.info("Start of the CRUP protocol");
                                break;
                            case "CHPW":
                                logger.info("Start of the CHPW flow");
                                break;
                            case "RSPW":
                                logger.info("Start of the RSPW flow");
                                break;
                            case "RSP2":
                                logger.info("Start of the RSP2 flow");
                                break;
                            case "CHP2":
                                logger.info("Start of the CHP2 flow");
                                break;
                            case "ENCR":
                                logger.info("Start of the ENCR flow");
                                break;
                            case "DECR":
                                logger.info("Start of the DECR flow");
                                break;
                            case "UNSH":
                                logger.info("Start of the UNSH flow");
                                break;
                            case "KSV2":
                                logger.info("Start of the KSV2 flow");
                                break;
                            case "QLUP":
                                logger.info("Start of the QLUP flow");
                                break;
                            case "LGRP":
                                logger.info("Start of the LGRP flow");
                                break;
                            case "CGRP":
                                logger.info("Start of the CGRP flow");
                                break;
                            case "JGRP":
                                logger.info("Start of the JGRP flow");
                                break;
                            case "GAUT":
                                logger.info(String.format("Start of the %s flow",
                                        message.getAction().toUpperCase()));
                                break;

                            default:
                                throw new ProtocolHandlerException(
                                        String.format("Invalid protocol to Start Flow: %s", message.getAction()));
                        }

                        response = preHandle(message.getMessage(),
                                message.getInputMap() != null ? message.getInputMap() : null);

                        break;

                    case START_STAGE:
                        // RGST and RGVF may only start as whole flows, never as a stage.
                        if("RGST".equals(message.getAction()) || "RGVF".equals(message.getAction())) {
                            throw new ProtocolHandlerException(String.format("Invalid protocol to Start Stage: %s",
                                    message.getAction()));
                        }

                        response = preHandle(message.getMessage(), message.getInputMap());
                        break;

                    case START_STEP:
                        response = handle(message.getMessage());
                        break;

                    case LAST_STEP:
                        response = postHandle(message.getMessage());
                        break;
                    // A message arriving in a terminal state yields no new response. On the first
                    // pass response is still null, so the null check below turns it into an
                    // exception.
                    case END_STEP:
                    case END_STAGE:
                    case END_FLOW:
                    case ERROR:
                        break;
                    // Runs a fresh CRUP handler from START_FLOW to its own end. Its final response
                    // becomes this loop's next message, so the flow continues in whatever state
                    // the crypto update finished.
                    case START_CRYPTO:
                        logger.info("Crypto Update started");
                        ProtocolHandler handler = handlerFactory.createHandler("CRUP");
                        State state = State.START_FLOW;
                        ProtocolMessage protocolMessage = new ProtocolMessage("CRUP", state);
                        try {
                            response = handler.handleMessage(protocolMessage);
                        } catch (ProtocolHandlerException | QuareLioProtocolException e) {
                            // The nested failure is only printed. The thrown exception carries a
                            // fixed message without the original cause.
                            e.printStackTrace();
                            throw new ProtocolHandlerException("Failed to handle message: ProtocolHandler is in an invalid state");
                        }
                        break;
                    default:
                        throw new ProtocolHandlerException("Failed to handle message: ProtocolHandler is in an invalid state");

                }

                if (response == null) {
                    throw new ProtocolHandlerException("ProtocolHandler returns a null response");
                }

                if (response.getState() == State.END_STEP || response.getState() == State.END_STAGE || response.getState() == State.END_FLOW || response.getState() == State.ERROR) {
                    break;
                }

                message = response;
            }

            // Outputs go only on the response that ends the loop, and only after some subclass has
            // stored a value.
            if (!outputs.isEmpty()) {
                response.setOutputMap(outputs);
            }

            return response;
        } catch (ProtocolHandlerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ProtocolHandlerException(String.format("An error has occurred when handling message: %s", ex.toString()));
        }
    }

    /**
     * Called for START_FLOW and START_STAGE messages with the caller's inputs. It returns the
     * first message of the exchange.
     */
    protected abstract IProtocolMessage preHandle(NewMessage message, Map<String, Object> inputs) throws ProtocolHandlerException;

    protected abstract IProtocolMessage postHandle(NewMessage message);

    protected abstract IProtocolMessage handle(NewMessage message);

    /**
     * Short form: sets only the core version and the device UID.
     */
    protected MessageMetadata getMessageMetaData() {
        return getMessageMetaData(false);
    }

    /**
     * Metadata must already hold a JSON list with at least five entries. A shorter list makes get
     * throw IndexOutOfBoundsException, even when includeDetails is false.
     */
    protected MessageMetadata getMessageMetaData(boolean includeDetails) {
        MessageMetadata metadata = new MessageMetadata();
        metadata.setCoreVer("1.0");

        //Get Device UID - array index 4 in Metadata
        String metaDataJson = Metadata.getInstance().getMetaDataJson();
        List<String> metaData = null;
        Utils utils = new Utils();
        try {
            metaData = utils.getGson(metaDataJson);
        } catch (JSONException e) {
            // Rethrown unchecked, so callers that catch Exception turn it into their own error.
            throw new IllegalStateException("Failed to parse device metadata", e);
        }
        metadata.setDeviceUID(metaData.get(4));

        if (includeDetails) {
            //Get Device Architecture - array index 1 in Metadata
            metadata.setDeviceArch(metaData.get(1));

            //Get Device Name - array index 0 in Metadata
            metadata.setDeviceName(metaData.get(0));

            //Get the os version of the device
            metadata.setDeviceOS(metaData.get(2) + "(" + metaData.get(3) + ")");
        }

        return metadata;
    }

    protected Object getOutputParam(String name) {
        return this.outputs.get(name);
    }

    protected void setOutputParam(String paramName, Object value) {
        this.outputs.put(paramName, value);
    }

    /**
     * Reads the file with a single read call and returns null if that call delivers fewer bytes
     * than the file length. The int cast assumes files under 2 GB.
     */
    protected byte[] readFromFile(String filePath) throws IOException {
        File file = new File(filePath);
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        FileInputStream fis = new FileInputStream(filePath);
        int read = fis.read(bytes);
        fis.close();

        // An empty file gives size 0 and a read of 0, so an empty array is returned, not null.
        if (read == size) {
            return bytes;
        }

        return null;
    }

    protected void writeToFile(String filePath, byte[] contents) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            file.createNewFile();
        }

        // Overwrites: a non-append FileOutputStream truncates an existing file before writing.
        FileOutputStream fos = new FileOutputStream(filePath);
        fos.write(contents);
        fos.close();
    }

    /**
     * Produces eight independent random decimal digits with leading zeros kept, for example
     * "04719382". It is not derived from the clock.
     */
    protected String createTimestamp() {
        Random rnd = new Random();
        String timestamp = "";
        for (int i = 0; i < 8; i++) {
            timestamp = timestamp + rnd.nextInt(10);
        }
        return timestamp;
    }

}
