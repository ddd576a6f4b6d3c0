/*
 * Skeleton for asynchronous protocol handlers. handleMessage chains three stages on a
 * CompletableFuture: a state check that calls preHandle for START_FLOW, the subclass's own
 * asynchronous handle step, and a second state check that calls postHandle for LAST_STEP.
 * Subclasses supply those three methods. Helpers build message metadata from the device metadata
 * JSON and make random eight-digit timestamps.
 */
package com.quarelio.android.base.xmpp.smack.protocol.qi;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Metadata;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.protocolmessages.MessageMetadata;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.protocol.IProgressListener;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import org.json.JSONException;

public abstract class BaseAsyncProtocolHandler implements AsyncProtocolHandler {

    /**
     * Set by cancelTask; an AtomicBoolean so the change is seen across threads.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    protected final String action;
    protected static final String ENCODING = "UTF-8";
    /**
     * Only one listener is held; each addProgressListener call replaces the previous one.
     */
    protected IProgressListener progressListener;

    public BaseAsyncProtocolHandler(String action) {

        this.action = action;
    }

    @Override
    public CompletableFuture<IProtocolMessage> handleMessage(IProtocolMessage incomingMessage) {
        // The first stage runs on the default async executor of CompletableFuture.
        return CompletableFuture.supplyAsync(() -> {
            try {
                switch (incomingMessage.getState()) {
                    case START_FLOW:
                        // preHandle builds the first outgoing message from the incoming NewMessage
                        // and the caller's input map.
                        return preHandle(incomingMessage.getMessage(), incomingMessage.getInputMap());
                    case START_STEP:
                        // START_STEP passes through unchanged; every state other than these two
                        // fails the future.
                        return incomingMessage;
                    default:
                        throw new ProtocolHandlerException("Failed to handle message: BaseAsyncProtocolHandler is in an invalid state");
                }
            } catch (ProtocolHandlerException e) {
                // A ProtocolHandlerException is wrapped as it is; any other exception is replaced
                // by a new ProtocolHandlerException carrying only its toString text.
                throw new CompletionException(e);
            } catch (Exception e) {
                throw new CompletionException(new ProtocolHandlerException(String.format("An error has occurred when handling message: %s", e.toString())));
            }
        }).thenCompose(message -> {
            // Only the NewMessage is passed on, so the state of this message is not seen by
            // handle; the state checked next comes from the message that handle's future yields.
            return handle(message.getMessage());
        }).thenApply(message -> {
            try {
                // LAST_STEP goes through postHandle, END_FLOW and ERROR are returned unchanged,
                // and any other state fails the future the same way as the first stage.
                switch (message.getState()) {
                    case LAST_STEP:
                        return postHandle(message.getMessage());
                    case END_FLOW:
                    case ERROR:
                        return message;
                    default:
                        throw new ProtocolHandlerException("Failed to handle message: BaseAsyncProtocolHandler is in an invalid state");
                }
            } catch (ProtocolHandlerException e) {
                throw new CompletionException(e);
            } catch (Exception e) {
                throw new CompletionException(new ProtocolHandlerException(String.format("An error has occurred when handling message: %s", e.toString())));
            }
        });
    }

    @Override
    public void addProgressListener(IProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    protected abstract IProtocolMessage preHandle(NewMessage message, Map<String, Object> inputMap) throws ProtocolHandlerException;

    protected abstract IProtocolMessage postHandle(NewMessage message);

    protected abstract CompletableFuture<IProtocolMessage> handle(NewMessage message);

    protected MessageMetadata getMessageMetaData() {

        return getMessageMetaData(false);
    }

    /**
     * Device fields come from a list parsed out of the metadata JSON by position: 4 is the UID, 0
     * the name, 1 the architecture, and 2 and 3 the OS. For example, "Android" and "13" give
     * deviceOS "Android(13)".
     */
    protected MessageMetadata getMessageMetaData(boolean sendDevice) {

        MessageMetadata metadata = new MessageMetadata();
        metadata.setCoreVer("1.0");
        String parsedJson = Metadata.getInstance().getMetaDataJson();
        List deviceJson = null;
        Utils utils = new Utils();
        try {
            deviceJson = utils.getGson(parsedJson);
        } catch (JSONException e) {
            // A JSON parse failure becomes an unchecked IllegalStateException, which inside a
            // stage fails the handler's future.
            throw new IllegalStateException("Failed to parse device metadata: " + e.getMessage(), e);
        }
        // The list needs at least five entries, or get throws IndexOutOfBoundsException; the
        // entries used must be Strings, or the cast throws ClassCastException.
        metadata.setDeviceUID((String) deviceJson.get(4));
        if (sendDevice) {
            metadata.setDeviceArch((String) deviceJson.get(1));
            metadata.setDeviceName((String) deviceJson.get(0));
            metadata.setDeviceOS((String) deviceJson.get(2) + "(" + (String) deviceJson.get(3) + ")");
        }
        return metadata;
    }

    protected String createTimestamp() {
        // Builds a string of 8 random decimal digits
        Random rand = new Random();
        // The digits are joined as text, so leading zeros are kept, for example 0,4,1,7,2,9,3,8
        // gives "04172938"; the value does not come from the clock.
        String rand_timestamp = "";
        for (int i = 0; i < 8; i++) {
            int n = rand.nextInt(10);
            rand_timestamp = rand_timestamp + n;
        }
        return rand_timestamp;
    }

    @Override
    public void cancelTask() {
        // Only sets the flag; the future returned by handleMessage is left as it is.
        cancelled.set(true);
    }


}
