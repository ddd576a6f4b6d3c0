/*
 * Converts the chat-intent protocol between ChatIQ packets and ChatProtocolMessage objects in both
 * directions. On the way in, fromIQ lets the base class read the common fields, then uses the
 * message's step to pick which payload keys dataFromIQ copies into a ChatIntentData. On the way
 * out, toIQ builds the packet envelope and then writes either an error payload or the headers plus
 * the step's data from dataToIQ. Step 1 carries ciidHash and ciid and step 2 carries result in
 * both directions; every other step is rejected.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite.ChatIntentData;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChatIntentIQProcessor extends BaseChatIQProcessor {

    public ChatIntentIQProcessor(String protocolName) {
        super(protocolName);
    }

    /**
     * The step must come from super.fromIQ before the payload can be read, because it selects the
     * keys. Any failure, including an unknown step such as 3, is wrapped in an
     * IQProcessorException, so the final text nests the inner exception's toString two levels
     * deep.
     */
    @Override
    public ChatProtocolMessage fromIQ(ChatIQ iq) throws IQProcessorException {
        try {
            String requestId = iq.getStanzaId();

            logger.info(String.format("%s - ChatIntentIQProcessor: Creating Message", requestId));

            ChatProtocolMessage message = super.fromIQ(iq);
            int step = message.getStep();

            logger.info(String.format("%s - ChatIntentIQProcessor: Creating Chat Intent Message Payload for step %d", requestId, step));
            message.setData(dataFromIQ(step, iq));

            return message;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse IQ packet: %s", e.toString()));
        }
    }

    @Override
    public ChatIQ toIQ(String requestId, String fromJid, String toJid, ChatProtocolMessage message,
                       IQ.Type iqType) throws IQProcessorException {
        try {
            // The element name and namespace are fixed and do not depend on the step or the IQ
            // type.
            ChatIQ iq = new ChatIQ("query", "quarelio:chatinvite");

            iq.setType(iqType);

            // A null request id, sender or recipient is skipped rather than rejected, so that
            // attribute keeps whatever the new ChatIQ already held.
            if (requestId != null) {
                iq.setStanzaId(requestId);
            }

            if (fromJid != null) {
                Jid from;

                try {
                    from = JidCreate.from(fromJid);
                } catch (XmppStringprepException e) {
                    // The outer catch below catches this exception and wraps it again, so the
                    // caller sees it prefixed with "Failed to parse protocol message".
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }

                iq.setFrom(from);
            }

            if (toJid != null) {
                Jid to;

                try {
                    to = JidCreate.from(toJid);
                } catch (XmppStringprepException e) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }

                iq.setTo(to);
            }

            logger.info(String.format("ChatIntentIQProcessor: Creating IQ"));

            // An error counts only when it is non-null and non-empty. In that case the packet
            // carries the error and stack trace alone, with no headers and no step data.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("ChatIntentIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());
                iq.setStackTrace(message.getStackTrace());
            } else {
                int step = message.getStep();
                // Headers go in before data, and iq is replaced by the packet that headersToIQ
                // returns.
                iq = headersToIQ(iq, message);

                logger.info(String.format("ChatIntentIQProcessor: Creating IQ Data Payload for step %d", step));
                iq.setData(dataToIQ(step, message));
            }

            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    /**
     * A key missing from the packet leaves that field unset on the fresh ChatIntentData and is not
     * treated as an error. If getData returns null, the resulting NullPointerException is wrapped
     * like any other failure.
     */
    protected ChatIntentData dataFromIQ(int step, ChatIQ iq) throws IQProcessorException {
        try {
            Map<String, String> data = iq.getData();
            ChatIntentData chatIntentData = new ChatIntentData();

            switch (step) {
                case 1:
                    if (data.containsKey("ciidHash")) {
                        chatIntentData.setCiidHash(data.get("ciidHash"));
                    }

                    if (data.containsKey("ciid")) {
                        chatIntentData.setCiid(data.get("ciid"));
                    }

                    break;
                case 2:
                    if (data.containsKey("result")) {
                        chatIntentData.setResult(data.get("result"));
                    }

                    break;
                default:
                    String errorMessage = String.format("Invalid step parsing protocol message data from IQ packet: %d", step);
                    // This method's own catch catches this exception and rewraps it, adding the
                    // "An error has occurred parsing" prefix.
                    throw new IQProcessorException(errorMessage);
            }

            return chatIntentData;
        } catch (Exception e) {
            String errorMessage = String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString());
            throw new IQProcessorException(errorMessage);
        }
    }

    /**
     * The message data must be a ChatIntentData, otherwise the cast fails and is wrapped. Getter
     * values are stored unchanged, so a null field becomes a null map value, which HashMap allows.
     */
    @Override
    protected Map<String, String> dataToIQ(int step, ChatProtocolMessage message) throws Exception {
        try {
            Map<String, String> data = new HashMap<>();
            ChatIntentData chatIntentData = (ChatIntentData) message.getData();

            switch (step) {
                case 1:
                    data.put("ciidHash", chatIntentData.getCiidHash());
                    data.put("ciid", chatIntentData.getCiid());
                    break;
                case 2:
                    data.put("result", chatIntentData.getResult());
                    break;
                default:
                    String errorMessage = String.format("Invalid step parsing protocol message data to IQ packet: %d", step);
                    throw new IQProcessorException(errorMessage);
            }

            return data;
        } catch (Exception e) {
            String errorMessage = String.format("An error has occurred parsing protocol message data to IQ packet: %s", e.toString());
            throw new IQProcessorException(errorMessage);
        }
    }
}
