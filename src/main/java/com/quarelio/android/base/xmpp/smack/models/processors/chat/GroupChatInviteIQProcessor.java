/*
 * Converts between ChatIQ packets and ChatProtocolMessage objects whose data is a
 * GroupChatInviteData. fromIQ relies on the base class for the header fields and then reads the
 * step-dependent payload from the packet's string map. toIQ fills in optional addressing and then
 * writes either an error payload or the headers followed by the data map. The invite data is built
 * only for step 1, and on receipt only step 2's giid is read, so any other step fails with an
 * IQProcessorException.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.groupchatinvite.GroupChatInviteData;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class GroupChatInviteIQProcessor extends BaseChatIQProcessor {

    public GroupChatInviteIQProcessor(String namespace) {
        super(namespace);
    }

    @Override
    public ChatProtocolMessage fromIQ(ChatIQ iq) throws IQProcessorException {
        try {
            String stanzaId = iq.getStanzaId();

            logger.info(String.format("%s - GroupChatInviteIQProcessor: Creating Message", stanzaId));
            // The step taken from the parsed headers picks the branch in dataFromIQ, so the
            // headers must be read before the payload.
            ChatProtocolMessage message = super.fromIQ(iq);
            int step = message.getStep();

            logger.info(String.format("%s - GroupChatInviteIQProcessor: Creating Group Chat Invite Message Payload for step %d", stanzaId, step));
            message.setData(dataFromIQ(step, iq));

            return message;
        } catch (Exception e) {
            // Any exception from header or payload parsing is caught here and wrapped again under
            // "Failed to parse IQ packet", nesting the earlier text.
            throw new IQProcessorException(String.format("Failed to parse IQ packet: %s", e.toString()));
        }
    }

    @Override
    public ChatIQ toIQ(String stanzaId, String from, String to, ChatProtocolMessage message, IQ.Type type) throws IQProcessorException {

        try {
            // The element name and namespace written here are fixed strings, the same ones the
            // group-chat-initialized processor uses.
            ChatIQ iq = new ChatIQ("query", "quarelio:chatinvite");
            iq.setType(type);

            if (stanzaId != null) {
                iq.setStanzaId(stanzaId);
            }

            if (from != null) {
                Jid fromXmppBareJid;
                try {
                    fromXmppBareJid = JidCreate.from(from);
                } catch (XmppStringprepException e) {
                    // The outer catch catches this exception too and wraps it again, so the final
                    // message contains both texts.
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }
                iq.setFrom(fromXmppBareJid);
            }

            if (to != null) {
                Jid toXmppBareJid;
                try {
                    toXmppBareJid = JidCreate.from(to);
                } catch (XmppStringprepException e) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }
                iq.setTo(toXmppBareJid);
            }

            logger.info(String.format("GroupChatInviteIQProcessor: Creating IQ"));

            // If the error is null or empty the packet takes the normal path. Otherwise it carries
            // only the error and stack trace, with no step, headers or data.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("GroupChatInviteIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());
                iq.setStackTrace(message.getStackTrace());

            } else {
                int step = message.getStep();

                // Setting up headers
                iq = headersToIQ(iq, message);

                logger.info(String.format("GroupChatInviteIQProcessor: Creating IQ Metadata Payload for step %d", message.getStep()));

                logger.info(String.format("GroupChatInviteIQProcessor: Creating IQ Data Payload for step %d", step));
                iq.setData(dataToIQ(step, message));
            }

            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    /**
     * Parses Data section that varies depending on the step.
     **/
    protected GroupChatInviteData dataFromIQ(int step, ChatIQ iq) throws IQProcessorException {

        try {
            Map<String, String> iqData = iq.getData();
            GroupChatInviteData data = new GroupChatInviteData();

            switch (step) {
                // Step 2 is the only inbound case, and it copies giid only when the key is
                // present. A packet without that key still produces a data object with giid unset.
                case 2:
                    if (iqData.containsKey("giid")) {
                        data.setGiid(iqData.get("giid"));
                    }
                    break;


                default:
                    // The catch below wraps this "Invalid step" exception, which is then wrapped a
                    // third time by fromIQ.
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data from IQ packet: %d", step));
            }
            return data;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString()));
        }
    }

    /**
     * Parses Data section that varies depending on step, therefore it has to be overridden.
     **/
    @Override
    protected Map<String, String> dataToIQ(int step, ChatProtocolMessage message) throws Exception {

        try {
            Map<String, String> map = new HashMap<>();
            // Data of another type fails this cast even before the step is checked, and the
            // resulting ClassCastException is wrapped below.
            GroupChatInviteData data = (GroupChatInviteData) message.getData();

            switch (step) {
                case 1:
                /*
                Invite message
                 */
                    map.put("inviterJid", data.getInviterJid());
                    // A null name or JID from the data object is stored as a null map value rather
                    // than skipped.
                    map.put("name", data.getName());
                    map.put("groupJid", data.getGroupJid());
                    break;


                default:
                    // Only step 1 has an outbound form here. Asking for step 2 reaches this
                    // branch.
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data to IQ packet: %d", step));
            }
            return map;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data to IQ packet: %s", e.toString()));
        }
    }


}
