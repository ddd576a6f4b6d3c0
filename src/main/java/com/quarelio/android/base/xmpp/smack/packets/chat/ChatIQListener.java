/*
 * Builds and consumes quarelio:chatinvite IQs for six actions: CTIV, CTAC, CTIT, GTIV, GTAC and
 * GTIZ. For outgoing requests, startRequest turns a Flow and a parameter map into a step-1
 * ChatProtocolMessage through prepareStartMessage, converts it to a set IQ with toIQ, adds the
 * from and to JIDs, validates it and returns it unsent. sendChatIntentResult builds the step-2
 * CTIT result and sends it itself on the shared connection. For incoming IQs, processStanza
 * validates the IQ, checks it with getError, converts it with fromIQ and hands it to
 * handleMessage, which dispatches on action and step to a handler that passes a type 0
 * TextOutputCallback to the shared callbackHandler. Failures at any stage go through onError,
 * which sends a type 2 callback to the same handler.
 */
package com.quarelio.android.base.xmpp.smack.packets.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite.ChatIntentData;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite.ChatInviteAcceptData;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite.ChatInviteData;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.groupchatinvite.GroupChatAcceptData;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.groupchatinvite.GroupChatInitializedData;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.groupchatinvite.GroupChatInviteData;
import com.quarelio.android.base.xmpp.smack.model.TextOutputCallback;
import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQValidatorException;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessor;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessorFactoryMaker;
import com.quarelio.android.base.xmpp.smack.models.validators.IQValidator;
import com.quarelio.android.base.xmpp.smack.models.validators.IQValidatorFactory;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Listener for quarelio:chatinvite IQs. It builds outgoing flow requests and CTIT results, and
 * turns incoming IQs into text callbacks on the callback handler. Step 1 starts a flow and step 2
 * completes it.
 */
public class ChatIQListener implements StanzaListener {

    //region Constants

    protected static final String CTIV_COMPLETE = "CTIV COMPLETE";
    /**
     * Success prefixes for callback texts; each handler joins one to its payload with a hyphen, as
     * in CTIV COMPLETE- followed by the ciid.
     */
    protected static final String CTAC_COMPLETE = "CTAC COMPLETE";
    protected static final String CTIT_COMPLETE = "CTIT COMPLETE";
    private static final String GTIV_COMPLETE = "GTIV COMPLETE";
    private static final String GTAC_COMPLETE = "GTAC COMPLETE";
    private static final String GTIZ_COMPLETE = "GTIZ COMPLETE";

    /**
     * Error prefixes; handleMessage appends "-Invalid step" to these when an action arrives with a
     * step it does not accept.
     */
    private static final String CTIV_ERROR = "CTIV ERROR";
    private static final String CTAC_ERROR = "CTAC ERROR";
    private static final String CTIT_ERROR = "CTIT ERROR";
    /**
     * Prefix for the step-1 CTIT notification, which carries the hash and the sender rather than a
     * completion result.
     */
    private static final String CTIT_HASH = "CTIT HASH";
    private static final String CTIT_HASH_ERROR = "CTIT HASH ERROR";
    private static final String GTIV_ERROR = "GTIV ERROR";
    private static final String GTAC_ERROR = "GTAC ERROR";
    private static final String GTIZ_ERROR = "GTIZ ERROR";

    //endregion

    //region Member Variables

    protected final Logger logger;
    /**
     * Used only by sendChatIntentResult to send; startRequest leaves sending to its caller.
     */
    protected XMPPConnection connection;
    /**
     * Receives every notification from this listener, both successes and errors, each as a
     * one-element Callback array.
     */
    protected CallbackHandler callbackHandler;

    //endregion

    //region Interfaces

    public interface ChatIQListenerFactory {

        /**
         * Lets callers obtain a listener bound to a given connection and callback handler.
         */
        ChatIQListener create(XMPPConnection connection, CallbackHandler callbackHandler);
    }

    //endregion

    //region Constructors

    public ChatIQListener(XMPPConnection connection, CallbackHandler callbackHandler) {

        // Named after the runtime class, so subclasses log under their own simple name.
        this.logger = Logger.getLogger(getClass().getSimpleName());

        this.connection = connection;
        this.callbackHandler = callbackHandler;
    }

    //endregion

    //region Public Request Functions

    public IQ startRequest(Flow flow, Map<String, Object> parameters, String from, String to) throws SmackException {

        // Order matters here: the message is built first, then converted to an IQ of type set,
        // then addressed, and validated only once it is fully populated.
        try {
            ChatProtocolMessage message = prepareStartMessage(flow, parameters);

            IQ packet = toIQ(message, IQ.Type.set);

            // JidCreate.from throws XmppStringprepException for a malformed JID; the catch below
            // rethrows it as a SmackException.
            Jid jidFrom = JidCreate.from(from);
            Jid jidTo = JidCreate.from(to);

            packet.setFrom(jidFrom);
            packet.setTo(jidTo);

            // The packet is an outgoing set, so only request validation applies; the cast below
            // assumes the processor's IQ is a ChatIQ.
            IQValidator validator = IQValidatorFactory.getInstance().createIQValidator("quarelio:chatinvite");
            if (!validator.validateIQRequest((ChatIQ)packet)) {
                throw new IQValidatorException("Validation of client request IQ failed");
            }

            logger.info(String.format("%s Start Request %s has been successfully validated.  Sending to server...", ((ChatIQ)packet).getAction(), packet.getStanzaId()));

            // The stanza id is whatever the processor assigned, since the two-argument toIQ passes
            // a null id.
            return packet;
        } catch (XmppStringprepException | IQValidatorException xmppEx) {

            // Both checked failures are rewrapped so that callers handle a single exception type.
            logger.info(xmppEx.getMessage());
            throw new SmackException(xmppEx.getMessage(), xmppEx);
        }
    }

    //endregion

    //region IQListener Implementation

    @Override
    public void processStanza(Stanza packet) throws SmackException.NotConnectedException {

        try {
            // The cast assumes the listener is registered only for ChatIQ stanzas; any other
            // stanza type throws ClassCastException, which the catches below do not handle.
            ChatIQ iq = (ChatIQ)packet;

            String sender = packet.getFrom().toString(); // the sender IQ JID

            IQValidator validator = IQValidatorFactory.getInstance().createIQValidator("quarelio:chatinvite");
            // The IQ is accepted if it passes either response or request validation, and is
            // rejected only when both fail.
            if (!validator.validateIQResponse(iq) && !validator.validateIQRequest(iq)) {
                throw new IQValidatorException("Validation of IQ failed");
            }

            // Error IQs, and result IQs that carry an err value, go straight to onError before
            // conversion, so the action handlers never see them.
            String error = getError(iq);
            // An empty error string counts as no error.
            if (error != null && error.length() != 0) {
                onError(error);
            } else {

                ChatProtocolMessage message = fromIQ((IQ) packet);
                handleMessage(message, sender);
            }
        }  catch (IQValidatorException vex) {
            logger.info(vex.getMessage());
            onError(vex.toString());
        } catch (SmackException e) {
            onError(e.toString());
        }
    }

    //endregion

    //region Public Response Functions

    public void sendChatIntentResult(String sender , String receiver, String qiid , String result, String stanzaId) throws SmackException{
        // Answers an incoming CTIT step-1 request. The reply is of type result and reuses the
        // request's stanza id, because XMPP pairs an IQ result with its request by id.
        try {

            // Step 2 marks completion; a receiving ChatIQListener's handleMessage routes CTIT step
            // 2 to handleChatIntent.
            ChatProtocolMessage message = new ChatProtocolMessage(qiid, "CTIT", 2, createTimestamp());
            // create the dataa
            ChatIntentData data = new ChatIntentData();
            data.setResult(result);

            // attach the data to the ChatProtocolMessage
            message.setData(data);

            IQ packet = toIQ(message, IQ.Type.result);

            Jid from = JidCreate.from(sender);
            Jid to = JidCreate.from(receiver);

            packet.setFrom(from);
            packet.setTo(to);
            // Must be the id of the incoming set IQ being answered, not a new one.
            packet.setStanzaId(stanzaId);


            IQValidator validator = IQValidatorFactory.getInstance().createIQValidator("quarelio:chatinvite");
            // This is an outgoing result, so it is checked only against the response rules.
            if (!validator.validateIQResponse((ChatIQ)packet)) {
                throw new IQValidatorException("Validation of client response IQ failed");
            }
            logger.info(String.format("%s Result %s has been successfully validated.  Sending...", ((ChatIQ)packet).getAction(), packet.getStanzaId()));

            logger.info("The iq packet sent  " + packet.toString());
            // sendStanza may throw NotConnectedException, which is a SmackException and passes
            // through unchanged, or InterruptedException, which is wrapped below.
            connection.sendStanza(packet);


        } catch (XmppStringprepException xmpEx) {
            logger.info(xmpEx.getMessage());
            throw new SmackException(xmpEx.getMessage(), xmpEx);
        } catch (IQValidatorException vex) {
            logger.info(vex.getMessage());
            throw new SmackException(vex.getMessage(), vex);
        } catch (InterruptedException iex) {
            logger.info(iex.getMessage());
            throw new SmackException(iex.getMessage(), iex);
        }

    }

    //endregion

    //region Virtual Functions

    protected ChatProtocolMessage prepareStartMessage(Flow flow, Map<String, Object> parameters) throws SmackException {

        // Every case builds a step-1 message with a new random eight-digit value from
        // createTimestamp. Values are read from parameters by key with unchecked String casts, so
        // a missing key leaves null in the data and a non-String value throws ClassCastException.
        ChatProtocolMessage packet;

        String qiid;
        String inviterJid;
        String ciid;
        String inputJid;
        String ciidHash;
        String name;
        String groupJid;
        String giid;
        String groupCode;

        switch (flow) {

            case CTIV:
                logger.info("Starting Chat Invite.");

                // CTIV reads the keys qiid and inviterJid.
                qiid = (String)parameters.get("qiid");
                inviterJid = (String)parameters.get("inviterJid");

                // Step 1 marks a request; handleMessage on the other side accepts the step-2 reply
                // for this action.
                packet = new ChatProtocolMessage(qiid, "CTIV", 1, createTimestamp());
                // create the dataa
                ChatInviteData data = new ChatInviteData();
                data.setInviterJid(inviterJid);

                // attach the data to the ChatProtocolMessage
                packet.setData(data);
                break;
            case CTAC:
                logger.info("Starting Chat Invite Accept.");

                // CTAC reads the keys qiid, ciid and inputJid.
                qiid = (String)parameters.get("qiid");
                ciid = (String)parameters.get("ciid");
                inputJid = (String)parameters.get("inputJid");

                packet = new ChatProtocolMessage(qiid, "CTAC", 1, createTimestamp());
                // create the dataa
                ChatInviteAcceptData ctacData = new ChatInviteAcceptData();
                ctacData.setCiid(ciid);
                ctacData.setInputJid(inputJid);

                // attach the data to the ChatProtocolMessage
                packet.setData(ctacData);
                break;
            case CTIT:
                logger.info("Starting Chat Intent.");

                // CTIT reads the keys qiid, ciidHash and ciid.
                qiid = (String)parameters.get("qiid");
                ciidHash = (String)parameters.get("ciidHash");
                ciid = (String)parameters.get("ciid");

                packet = new ChatProtocolMessage(qiid, "CTIT", 1, createTimestamp());
                // create the dataa
                ChatIntentData ctitData = new ChatIntentData();
                ctitData.setCiidHash(ciidHash);
                ctitData.setCiid(ciid);

                // attach the data to the ChatProtocolMessage
                packet.setData(ctitData);
                break;
            case GTIV:
                logger.info("Starting Group Chat Invite.");

                // GTIV reads the keys qiid, inviterJid, name and groupJid.
                qiid = (String)parameters.get("qiid");
                inviterJid = (String)parameters.get("inviterJid");
                name = (String) parameters.get("name");
                groupJid = (String) parameters.get("groupJid");

                packet = new ChatProtocolMessage(qiid, "GTIV", 1, createTimestamp());
                // create the dataa
                GroupChatInviteData gtivData = new GroupChatInviteData();
                gtivData.setInviterJid(inviterJid);
                gtivData.setName(name);
                gtivData.setGroupJid(groupJid);

                // attach the data to the ChatProtocolMessage
                packet.setData(gtivData);
                break;
            case GTAC:
                logger.info("Starting Group Chat Accept.");

                // GTAC reads only the keys qiid and giid.
                qiid = (String) parameters.get("qiid");
                giid = (String)parameters.get("giid");

                packet = new ChatProtocolMessage(qiid, "GTAC", 1, createTimestamp());
                // create the dataa
                GroupChatAcceptData gtacData = new GroupChatAcceptData();
                gtacData.setGiid(giid);

                // attach the data to the ChatProtocolMessage
                packet.setData(gtacData);
                break;
            case GTIZ:
                logger.info("Starting Group Chat Initialized.");

                // GTIZ reads the keys qiid, giid and groupCode.
                qiid = (String) parameters.get("qiid");
                giid = (String)parameters.get("giid");
                groupCode = (String)parameters.get("groupCode");

                packet = new ChatProtocolMessage(qiid, "GTIZ", 1, createTimestamp());
                // create the dataa
                GroupChatInitializedData gtizData = new GroupChatInitializedData();
                gtizData.setGiid(giid);
                gtizData.setGroupCode(groupCode);

                // attach the data to the ChatProtocolMessage
                packet.setData(gtizData);
                break;
            default:
                // Reached for any Flow constant that has no case above.
                throw new SmackException("Unknown flow: " + flow);
        }

        return packet;
    }

    protected void handleMessage(ChatProtocolMessage message, String sender) {

        String action = message.getAction();
        int step = message.getStep();

        // Matching is case-insensitive. An action not listed here matches no case, produces no
        // callback and only reaches the log line at the end.
        switch (action.toUpperCase()) {

            // CTIV, CTAC, GTIV, GTAC and GTIZ accept only step 2, the completing reply; any other
            // step yields, for example, the callback text "CTIV ERROR-Invalid step".
            case "CTIV":
                /** The Invite is completed, trigger a callback and let user's front end to receive the ciid **/
                if (step != 2) {
                    logger.info(CTIV_ERROR + "-Invalid step");
                    onError(CTIV_ERROR + "-Invalid step");
                    break;
                }

                handleChatInvite(message);
                break;
            case "CTAC":
                if (step != 2) {
                    logger.info(CTAC_ERROR + "-Invalid step");
                    onError(CTAC_ERROR + "-Invalid step");
                    break;
                }

                handleChatInviteAccept(message);
                break;
            case "CTIT":

                /** 1. When step = 1, a CTIT hash message is received.
                 *  2. When step = 2, the chat intent is completed.
                 */
                if (step == 1) {
                    handleChatIntentHash(message, sender);
                } else if (step == 2) {
                    handleChatIntent(message);
                } else {
                    logger.info(CTIT_ERROR + "-Invalid step");
                    onError(CTIT_ERROR + "-Invalid step");
                }
                break;
            case "GTIV":
                if (step != 2) {
                    logger.info(GTIV_ERROR + "-Invalid step");
                    onError(GTIV_ERROR + "-Invalid step");
                    break;
                }

                handleGroupChatInvite(message);
                break;
            case "GTAC":
                if (step != 2) {
                    logger.info(GTAC_ERROR + "-Invalid step");
                    onError(GTAC_ERROR + "-Invalid step");
                    break;
                }

                handleGroupChatAccept(message);
                break;
            case "GTIZ":
                if (step != 2) {
                    logger.info(GTIZ_ERROR + "-Invalid step");
                    onError(GTIZ_ERROR + "-Invalid step");
                    break;
                }

                handleGroupChatInitialized(message);
                break;
        }

        // Logged for every message, including rejected steps and unknown actions, so "completed"
        // does not mean a callback succeeded.
        logger.info("action: " + action + ", step: " + step + ", completed");
    }

    protected void handleChatInvite(ChatProtocolMessage message) {

        // get ciid from the message
        String ciid = ((ChatInviteData) message.getData()).getCiid();
        try {
            logger.info("CTIV is completed. Trigger ChatInvite callback.");
            // The text is the prefix, a hyphen and the ciid; a null ciid is appended as the word
            // "null".
            TextOutputCallback textOutputCallback = new TextOutputCallback(0, CTIV_COMPLETE + "-" + ciid);

            callbackHandler.handle(new Callback[]{textOutputCallback});


        } catch (Exception e) {
            // Any exception from the callback handler becomes an error callback sent through
            // onError to the same handler.
            String message1 = String.format("CTIV ERROR-Failed to trigger ChatInvite callback: %s", e.getMessage());
            logger.info(message1);
            onError(message1);
        }
    }

    protected void handleChatInviteAccept(ChatProtocolMessage message) {

        ChatInviteAcceptData benData = (ChatInviteAcceptData)(message.getData());
        String outputJid = benData.getOutputJid();
        // A null outputJid becomes an empty string so that the JSON still contains the key;
        // org.json's put with a null value would drop it.
        if (outputJid == null) {
            outputJid = "";
        }

        // Passed as the text "true" or "false", so the JSON holds a string, not a JSON boolean.
        String chatIntentSent = benData.getSendChatIntent() ? "true" : "false";

        try {

            logger.info("CTAC is completed. Trigger ChatInviteAccept callback.");
            // The payload is a JSON object with the keys outputJid and sendChatIntent, for example
            // CTAC COMPLETE-{"outputJid":"","sendChatIntent":"false"}.
            TextOutputCallback textOutputCallback = new TextOutputCallback(0, CTAC_COMPLETE + "-" + generateCTACJson(outputJid, chatIntentSent));

            callbackHandler.handle(new Callback[]{textOutputCallback});
        } catch (Exception e) {

            String message1 = String.format("CTAC ERROR-Failed to trigger ChatInviteAccept callback: %s", e.getMessage());
            logger.info(message1);
            onError(message1);
        }
    }

    protected void handleChatIntent(ChatProtocolMessage message) {

        ChatIntentData data = (ChatIntentData)(message.getData());
        String result = data.getResult();

        try {

            logger.info("CTIT is completed.  Trigger ChatIntent callback.");
            // The result is the value the peer placed in its step-2 CTIT reply through
            // sendChatIntentResult.
            TextOutputCallback textOutputCallback = new TextOutputCallback(0, CTIT_COMPLETE + "-" + result);
            callbackHandler.handle(new Callback[]{textOutputCallback});

        } catch (Exception e) {

            String message1 = String.format("CTIT ERROR-Failed to trigger ChatIntent callback: %s", e.getMessage());
            logger.info(message1);
            onError(message1);
        }
    }

    protected void handleChatIntentHash(ChatProtocolMessage message, String sender) {

        ChatIntentData data = (ChatIntentData)(message.getData());
        String hash = data.getCiidHash();

        // The two-element array is hash first, then sender JID; the JSON layout depends on
        // Utils.getJson.
        String [] str = new String[2];
        str[0] = hash;
        str[1] = sender;

        String jsonFile = new Utils().getJson(str);

        try {
            // Logged at FINER, unlike the other handlers, so this step is hidden at
            // java.util.logging's default INFO level.
            logger.finer("CTIT Hash is received.  Trigger ChatIntent Hash callback.");
            // The CTIT HASH prefix keeps this step-1 notification apart from the step-2 CTIT
            // COMPLETE one.
            TextOutputCallback textOutputCallback = new TextOutputCallback(0, CTIT_HASH + "-" + jsonFile);
            callbackHandler.handle(new Callback[]{textOutputCallback});

        } catch (Exception e) {

            String message1 = String.format("CTIT HASH ERROR-Failed to trigger ChatIntent Hash callback: %s", e.getMessage());
            logger.finer(message1);
            onError(message1);
        }
    }

    protected void handleGroupChatInvite(ChatProtocolMessage message) {

        // get giid from the message
        String giid = ((GroupChatInviteData)(message.getData())).getGiid();
        try {

            logger.info("GTIV is completed. Trigger GroupChatInvite callback.");
            // The text is the prefix, a hyphen and the giid taken from the reply data.
            TextOutputCallback textOutputCallback = new TextOutputCallback(0, GTIV_COMPLETE + "-" + giid);
            callbackHandler.handle(new Callback[]{textOutputCallback});

        } catch (Exception e) {
            String message1 = String.format("GTIV ERROR-Failed to trigger GroupChatInvite callback: %s", e.getMessage());
            logger.info(message1);
            onError(message1);
        }
    }

    protected void handleGroupChatAccept(ChatProtocolMessage message) {

        GroupChatAcceptData data = (GroupChatAcceptData)(message.getData());
        String inviteJid = data.getInviterJid();
        String name = data.getName();
        String groupJid = data.getGroupJid();
        String groupCode = data.getGroupCode();
        // Encoded as the text "true" or "false", as in the CTAC handler.
        String isCreated = data.getIsCreated() ? "true" : "false";

        try {
            logger.info("GTAC is completed. Trigger GroupChatAccept callback.");
            // The JSON has the keys inviterJid, name, groupJid and isCreated, plus groupCode only
            // when it is non-null.
            TextOutputCallback textOutputCallback = new TextOutputCallback(0, GTAC_COMPLETE + "-" + generateGTACJson(inviteJid, name, groupJid, groupCode, isCreated));
            callbackHandler.handle(new Callback[]{textOutputCallback});

        } catch (Exception e) {

            String message1 = String.format("GTAC ERROR-Failed to trigger GroupChatAccept callback: %s", e.getMessage());
            logger.info(message1);
            onError(message1);
        }
    }

    protected void handleGroupChatInitialized(ChatProtocolMessage message) {

        GroupChatInitializedData data = (GroupChatInitializedData)(message.getData());
        String result = data.getResult();

        try {

            logger.info("GTIZ is completed. Trigger GroupChatInitialized callback.");
            // The payload is the raw result string from the GTIZ reply.
            TextOutputCallback textOutputCallback = new TextOutputCallback(0, GTIZ_COMPLETE + "-" + result);
            callbackHandler.handle(new Callback[]{textOutputCallback});

        } catch (Exception e) {

            String message1 = String.format("GTIZ ERROR-Failed to trigger GroupChatInitialized callback: %s", e.getMessage());
            logger.info(message1);
            onError(message1);
        }
    }

    //endregion

    //region Callback Functions

    protected String getError(ChatIQ iq) {

        // Two error sources are checked. An IQ of type error yields the string form of its XMPP
        // stanza error, while a result IQ yields its err value; set and get IQs always give null.
        String error = null;
        IQ.Type type = iq.getType();

        if (type == IQ.Type.error) {
            error = iq.getError().toString();
        } else if (type == IQ.Type.result) {
            String errorString = iq.getErr();
            if (errorString != null) {
                // Joins the err value and the stack trace, so err "X" with no stack trace gives "X
                // - null".
                error = String.format("%s - %s", errorString, iq.getStackTrace());
            }
        }

        return error;
    }

    protected void onError(String errorMessage) {

        // Type 2 marks an error callback, while every success handler uses type 0.
        logger.info("Trigger error callback to client");
        try {
            // A null message is only logged and no callback is sent.
            if (errorMessage != null) {
                TextOutputCallback textOutputCallback = new TextOutputCallback(2, String.format("%s", errorMessage));
                callbackHandler.handle((new Callback[]{textOutputCallback}));

            } else {
                logger.info("Failed to trigger error callback to client with an empty error message");
            }
        } catch (Exception e) {

            // Handler failures are swallowed, so onError never throws; this lets it be called
            // safely from the other catch blocks.
            logger.info(String.format("Failed to trigger error callback to client: %s", e.getMessage()));
        }
    }

    //endregion

    //region Helper Functions

    protected IQ toIQ(ChatProtocolMessage message, IQ.Type type) throws SmackException {

        // The id, to and from are all null here; startRequest and sendChatIntentResult set the
        // JIDs, and the id where needed, on the returned IQ.
        return toIQ(null, null, null, message, type);
    }

    protected IQ toIQ(String stanzaId, String to, String from, ChatProtocolMessage message, IQ.Type type) throws SmackException {

        try {
            if (message == null) {
                logger.info("Cannot convert an empty message");
                throw new SmackException("Cannot convert an empty message");
            }

            // The processor is chosen by namespace and by the upper-cased action, so the message's
            // action decides the IQ's data layout.
            IQProcessor processor = new IQProcessorFactoryMaker<ChatProtocolMessage, ChatIQ>().createIQProcessorFactory("quarelio:chatinvite").createProcessor("quarelio:chatinvite", message.getAction().toUpperCase());
            if (processor == null) {
                logger.info("Failed to create IQProcessor");
                throw new SmackException("Failed to create IQProcessor");
            }

            return processor.toIQ(stanzaId, to, from, message, type);
        } catch (IQValidatorException vex) {
            throw new SmackException(String.format("Failed to convert to IQ packet due to a validation error: %s", vex.toString()), vex);
        } catch (IQProcessorException pex) {
            throw new SmackException(String.format("Failed to convert to IQ packet due to a processing error: %s", pex.toString()), pex);
        }
    }

    /**
     * Copies id, to and from from an existing IQ in that order, unchanged; it does not swap sender
     * and receiver.
     */
    protected IQ toIQ(ChatIQ iq, ChatProtocolMessage message, IQ.Type type) throws SmackException {

        return toIQ(iq.getStanzaId(), iq.getTo().toString(), iq.getFrom().toString(), message, type);
    }

    protected ChatProtocolMessage fromIQ(IQ iq) throws SmackException {

        try {
            if (iq == null) {
                logger.info("Cannot convert an empty IQ");
                throw new SmackException("Cannot convert an empty IQ");
            }

            // The processor is looked up by the action exactly as received, without the
            // upper-casing that toIQ applies.
            ChatIQ packet = (ChatIQ)iq;

            IQProcessor processor = new IQProcessorFactoryMaker<ChatProtocolMessage, ChatIQ>().createIQProcessorFactory("quarelio:chatinvite").createProcessor("quarelio:chatinvite", packet.getAction());
            if (processor == null) {
                logger.info("Failed to create IQProcessor");
                throw new SmackException("Failed to create IQProcessor");
            }

            // The cast assumes the chatinvite processor returns a ChatProtocolMessage.
            return (ChatProtocolMessage)processor.fromIQ(packet);
        } catch (IQValidatorException vex) {
            throw new SmackException(String.format("Failed to convert from IQ packet due to a validation error: %s", vex.toString()), vex);
        } catch (IQProcessorException pex) {
            throw new SmackException(String.format("Failed to convert from IQ packet due to a processing error: %s", pex.toString()), pex);
        }
    }

    /**
     * Not a clock time: eight independent random decimal digits, so leading zeros are kept, as in
     * "04719352".
     */
    protected String createTimestamp() {

        Random r = new Random();
        String Str = "";
        // Each pass appends one digit from 0 to 9, giving a fixed length of eight.
        for (int i = 0; i < 8; i++) {
            Str = Str + r.nextInt(10);
        }
        return Str;
    }

    private String generateCTACJson(String outputJid, String sendChatIntent){

        JSONObject json = new JSONObject();
        try {
            json.put("outputJid", outputJid);
            json.put("sendChatIntent", sendChatIntent);
        } catch (JSONException e) {
            // On a JSONException the trace is printed and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    private String generateGTACJson(String inviterJid, String name,
                                    String groupJid, String groupCode, String isCreated){

        JSONObject json = new JSONObject();
        try {
            json.put("inviterJid", inviterJid);
            json.put("name", name);
            json.put("groupJid", groupJid);
            // groupCode is left out of the object when it is null.
            if (groupCode!=null){
                json.put("groupCode", groupCode);
            }
            json.put("isCreated", isCreated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    //endregion
}
