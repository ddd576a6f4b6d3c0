/*
 * Converts the chat-invite-accept protocol between ChatIQ packets and ChatProtocolMessage objects.
 * fromIQ takes the common fields from the base class and then reads the step 2 reply, outputJid
 * and a sendChatIntent flag, into a ChatInviteAcceptData. toIQ builds the envelope and writes
 * either the error payload or the headers plus the step 1 request, ciid and inputJid. The
 * directions are asymmetric: dataToIQ accepts only step 1 and dataFromIQ accepts only step 2, so a
 * packet written here cannot be read back by the same processor.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite.ChatInviteAcceptData;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChatInviteAcceptIQProcessor extends BaseChatIQProcessor {

    public ChatInviteAcceptIQProcessor(String protocolName) {
        super(protocolName);
    }

    /**
     * The base class supplies the step, which has to be known before dataFromIQ can be called. All
     * exceptions, including a rejected step, come out as a single IQProcessorException carrying
     * the inner exception's text.
     */
    @Override
    public ChatProtocolMessage fromIQ(ChatIQ iq) throws IQProcessorException {
        try {
            String requestId = iq.getStanzaId();

            logger.info(String.format("%s - ChatInviteAcceptIQProcessor: Creating Message", requestId));

            ChatProtocolMessage message = super.fromIQ(iq);
            int step = message.getStep();

            logger.info(String.format("%s - ChatInviteAcceptIQProcessor: Creating ChatInviteAccept Message Payload for step %d", requestId, step));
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

            // Null arguments are skipped, so the packet keeps the ChatIQ's own values for the id,
            // sender and recipient.
            if (requestId != null) {
                iq.setStanzaId(requestId);
            }

            if (fromJid != null) {
                Jid from;

                try {
                    from = JidCreate.from(fromJid);
                } catch (XmppStringprepException e) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }

                iq.setFrom(from);
            }

            // The recipient goes through domainBareFrom and is typed as a domain-only address,
            // while the sender is parsed as a general Jid.
            if (toJid != null) {
                DomainBareJid to;

                try {
                    to = JidCreate.domainBareFrom(toJid);
                } catch (XmppStringprepException e) {
                    // The outer catch wraps this exception a second time before the caller sees
                    // it.
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }

                iq.setTo(to);
            }

            logger.info(String.format("ChatInviteAcceptIQProcessor: Creating IQ"));

            // A non-null, non-empty error replaces the normal payload entirely: headers and data
            // are not written. An empty error string takes the normal branch.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("ChatInviteAcceptIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());
                iq.setStackTrace(message.getStackTrace());
            } else {
                int step = message.getStep();
                // headersToIQ returns the packet to continue with, so iq is reassigned. The step
                // is read first because dataToIQ needs it.
                iq = headersToIQ(iq, message);

                logger.info(String.format("ChatInviteAcceptIQProcessor: Creating IQ Metadata Payload for step %d", step));
                logger.info(String.format("ChatInviteAcceptIQProcessor: Creating IQ Data Payload for step %d", step));
                iq.setData(dataToIQ(step, message));
            }

            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    /**
     * Only step 2 is accepted here; step 1 or any other value throws and is rewrapped by the catch
     * below. Keys absent from the packet leave the matching fields unset.
     */
    protected ChatInviteAcceptData dataFromIQ(int step, ChatIQ iq) throws IQProcessorException {
        try {
            Map<String, String> data = iq.getData();
            ChatInviteAcceptData chatInviteAcceptData = new ChatInviteAcceptData();

            switch (step) {
                case 2:
                    if (data.containsKey("outputJid")) {
                        chatInviteAcceptData.setOutputJid(data.get("outputJid"));
                    }

                    if (data.containsKey("sendChatIntent")) {
                        // The flag is true only for the exact string "true", so "TRUE" or "1" give
                        // false. A key present with a null value would make equals throw, and that
                        // exception is wrapped.
                        chatInviteAcceptData.setSendChatIntent(data.get("sendChatIntent").equals("true"));
                    }

                    break;
                default:
                    String errorMessage = String.format("Invalid step parsing protocol message data from IQ packet: %d", step);
                    throw new IQProcessorException(errorMessage);
            }

            return chatInviteAcceptData;
        } catch (Exception e) {
            String errorMessage = String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString());
            throw new IQProcessorException(errorMessage);
        }
    }

    /**
     * Only step 1 is written, and the message data must be a ChatInviteAcceptData for the cast to
     * succeed. Null getter results are stored as null map values.
     */
    @Override
    protected Map<String, String> dataToIQ(int step, ChatProtocolMessage message) throws Exception {
        try {
            Map<String, String> data = new HashMap<>();
            ChatInviteAcceptData chatInviteAcceptData = (ChatInviteAcceptData) message.getData();

            switch (step) {
                case 1:
                    data.put("ciid", chatInviteAcceptData.getCiid());
                    data.put("inputJid", chatInviteAcceptData.getInputJid());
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
