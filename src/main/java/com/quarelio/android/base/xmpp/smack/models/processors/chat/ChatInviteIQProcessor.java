/*
 * Converts the chat-invite protocol between ChatIQ packets and ChatProtocolMessage objects. fromIQ
 * reads the common fields through the base class, then uses the step to fill a ChatInviteData;
 * only step 2, which carries ciid, is accepted. toIQ builds the quarelio:chatinvite envelope and
 * writes either an error payload or the headers, without setting a data payload. dataToIQ maps
 * step 1 to an inviterJid entry and rejects every other step.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite.ChatInviteData;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChatInviteIQProcessor extends BaseChatIQProcessor {

    public ChatInviteIQProcessor(String protocolName) {
        super(protocolName);
    }

    /**
     * Reading happens in two stages, with the headers and step first and the payload second. Any
     * exception from either stage is rethrown as an IQProcessorException that embeds the original
     * exception's toString.
     */
    @Override
    public ChatProtocolMessage fromIQ(ChatIQ iq) throws IQProcessorException {
        try {
            String requestId = iq.getStanzaId();

            logger.info(String.format("%s - ChatInviteIQProcessor: Creating Message", requestId));

            ChatProtocolMessage message = super.fromIQ(iq);
            int step = message.getStep();

            logger.info(String.format("%s - ChatInviteIQProcessor: Creating Chat Invite Message Payload for step %d", requestId, step));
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
            ChatIQ iq = new ChatIQ("query", "quarelio:chatinvite");

            iq.setType(iqType);

            // Each null argument is left off the packet instead of causing an error.
            if (requestId != null) {
                iq.setStanzaId(requestId);
            }

            if (fromJid != null) {
                Jid from;

                try {
                    from = JidCreate.from(fromJid);
                } catch (XmppStringprepException e) {
                    // The surrounding catch rewraps this exception, so the caller receives a
                    // nested message.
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

            logger.info(String.format("ChatInviteIQProcessor: Creating IQ"));

            // A non-empty error suppresses the headers. An empty error string is treated the same
            // as no error.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("ChatInviteIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());
                iq.setStackTrace(message.getStackTrace());
            } else {
                // In this branch toIQ writes only the headers returned by headersToIQ; no step
                // data is set on the packet here.
                iq = headersToIQ(iq, message);
                logger.info(String.format("ChatInviteIQProcessor: Creating IQ Metadata Payload for step %d", message.getStep()));
            }

            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    /**
     * Only step 2 is parsed, and only ciid is read from it. A missing ciid leaves the new
     * ChatInviteData without that field, while any other step throws and is rewrapped by the
     * catch.
     */
    protected ChatInviteData dataFromIQ(int step, ChatIQ iq) throws IQProcessorException {
        try {
            Map<String, String> data = iq.getData();
            ChatInviteData chatInviteData = new ChatInviteData();

            switch (step) {
                case 2:
                    if (data.containsKey("ciid")) {
                        chatInviteData.setCiid(data.get("ciid"));
                    }
                    break;
                default:
                    String errorMessage = String.format("Invalid step parsing protocol message data from IQ packet: %d", step);
                    throw new IQProcessorException(errorMessage);
            }

            return chatInviteData;
        } catch (Exception e) {
            String errorMessage = String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString());
            throw new IQProcessorException(errorMessage);
        }
    }

    /**
     * The cast requires ChatInviteData. Step 1 maps to a single inviterJid entry, which may be
     * null if the getter returns null.
     */
    @Override
    protected Map<String, String> dataToIQ(int step, ChatProtocolMessage message) throws Exception {
        try {
            Map<String, String> data = new HashMap<>();
            ChatInviteData chatInviteData = (ChatInviteData) message.getData();

            switch (step) {
                case 1:
                    data.put("inviterJid", chatInviteData.getInviterJid());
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
