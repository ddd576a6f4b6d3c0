/*
 * Converts the group-chat-accept protocol between ChatIQ packets and ChatProtocolMessage objects.
 * fromIQ takes the common fields from the base class and, for step 2 only, copies inviterJid,
 * name, groupJid, groupCode and an isCreated flag into a GroupChatAcceptData. toIQ fills in the
 * envelope, then writes either the error payload or the headers followed by the step 1 data from
 * dataToIQ, which is a single giid entry. Because each direction supports a different step, a
 * packet built here is not parsed back by this same class. Every failure reaches the caller as an
 * IQProcessorException.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.groupchatinvite.GroupChatAcceptData;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class GroupChatAcceptIQProcessor extends BaseChatIQProcessor {

    public GroupChatAcceptIQProcessor(String protocolName) {
        super(protocolName);
    }

    /**
     * The step is only known after super.fromIQ has read the headers, and it decides which payload
     * keys are read. Wrapping means an invalid step surfaces with the "Failed to parse IQ packet"
     * prefix around the inner message.
     */
    @Override
    public ChatProtocolMessage fromIQ(ChatIQ iq) throws IQProcessorException {
        try {
            String requestId = iq.getStanzaId();

            logger.info(String.format("%s - GroupChatAcceptIQProcessor: Creating Message", requestId));

            ChatProtocolMessage message = super.fromIQ(iq);
            int step = message.getStep();

            logger.info(String.format("%s - GroupChatAcceptIQProcessor: Creating Group Chat Accept Message Payload for step %d", requestId, step));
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
            // This uses the same query element and quarelio:chatinvite namespace as the one-to-one
            // chat processors.
            ChatIQ iq = new ChatIQ("query", "quarelio:chatinvite");

            iq.setType(iqType);

            // Null id, sender or recipient values are skipped, so the packet keeps the ChatIQ's
            // own values for them.
            if (requestId != null) {
                iq.setStanzaId(requestId);
            }

            if (fromJid != null) {
                Jid from;

                try {
                    from = JidCreate.from(fromJid);
                } catch (XmppStringprepException e) {
                    // This exception is caught again by the outer catch and wrapped with the
                    // "Failed to parse protocol message" prefix.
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

            logger.info(String.format("GroupChatAcceptIQProcessor: Creating IQ"));

            // When the error is non-null and non-empty, only the error and stack trace are written
            // and the step's data is left out. An empty error string falls through to the normal
            // branch.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("GroupChatAcceptIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());
                iq.setStackTrace(message.getStackTrace());
            } else {
                // The step is captured before headersToIQ replaces iq; both values are then used
                // to write the data for that step.
                int step = message.getStep();
                iq = headersToIQ(iq, message);

                logger.info(String.format("GroupChatAcceptIQProcessor: Creating IQ Metadata Payload for step %d", message.getStep()));
                logger.info(String.format("GroupChatAcceptIQProcessor: Creating IQ Data Payload for step %d", step));
                iq.setData(dataToIQ(step, message));
            }

            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    /**
     * Only step 2 is accepted, and each key is optional: an absent key leaves its field unset on
     * the new GroupChatAcceptData instead of raising an error.
     */
    protected GroupChatAcceptData dataFromIQ(int step, ChatIQ iq) throws IQProcessorException {
        try {
            Map<String, String> data = iq.getData();
            GroupChatAcceptData groupChatAcceptData = new GroupChatAcceptData();

            switch (step) {
                case 2:
                    if (data.containsKey("inviterJid")) {
                        groupChatAcceptData.setInviterJid(data.get("inviterJid"));
                    }

                    if (data.containsKey("name")) {
                        groupChatAcceptData.setName(data.get("name"));
                    }

                    if (data.containsKey("groupJid")) {
                        groupChatAcceptData.setGroupJid(data.get("groupJid"));
                    }

                    if (data.containsKey("groupCode")) {
                        groupChatAcceptData.setGroupCode(data.get("groupCode"));
                    }

                    if (data.containsKey("isCreated")) {
                        // isCreated becomes true only for the exact text "true", so "True" gives
                        // false. A key mapped to null would throw here, and the catch wraps that
                        // exception.
                        groupChatAcceptData.setIsCreated(data.get("isCreated").equals("true"));
                    }

                    break;
                default:
                    // The catch block below rewraps this exception, so callers see the step number
                    // inside a longer nested message.
                    String errorMessage = String.format("Invalid step parsing protocol message data from IQ packet: %d", step);
                    throw new IQProcessorException(errorMessage);
            }

            return groupChatAcceptData;
        } catch (Exception e) {
            String errorMessage = String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString());
            throw new IQProcessorException(errorMessage);
        }
    }

    /**
     * The message data must be a GroupChatAcceptData or the cast fails. Step 1 writes only giid,
     * and any other step is rejected.
     */
    @Override
    protected Map<String, String> dataToIQ(int step, ChatProtocolMessage message) throws Exception {
        try {
            Map<String, String> data = new HashMap<>();
            GroupChatAcceptData groupChatAcceptData = (GroupChatAcceptData) message.getData();

            switch (step) {
                case 1:
                    data.put("giid", groupChatAcceptData.getGiid());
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
