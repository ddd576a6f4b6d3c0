/*
 * Converts between ChatIQ packets and ChatProtocolMessage objects whose data is a
 * GroupChatInitializedData. An incoming packet goes through fromIQ, which lets the base class read
 * the shared headers and then fills the payload from the packet's data map according to the step.
 * An outgoing message goes through toIQ, which sets addressing and then writes either an error
 * payload or headers plus a step-specific data map. Only step 2 is parsed inbound and only step 1
 * is built outbound, and any other step ends in an IQProcessorException.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.groupchatinvite.GroupChatInitializedData;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class GroupChatInitializedIQProcessor extends BaseChatIQProcessor {

    public GroupChatInitializedIQProcessor(String namespace) {
        super(namespace);
    }

    @Override
    public ChatProtocolMessage fromIQ(ChatIQ iq) throws IQProcessorException {
        try {
            String stanzaId = iq.getStanzaId();

            logger.info(String.format("%s - GroupChatInitializedIQProcessor: Creating Message", stanzaId));
            // The base class builds the message and reads its step from the headers, and that step
            // decides which keys dataFromIQ looks for.
            ChatProtocolMessage message = super.fromIQ(iq);
            int step = message.getStep();

            logger.info(String.format("%s - GroupChatInitializedIQProcessor: Creating Group Chat Initialized Message Payload for step %d", stanzaId, step));
            message.setData(dataFromIQ(step, iq));

            return message;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse IQ packet: %s", e.toString()));
        }
    }

    @Override
    public ChatIQ toIQ(String stanzaId, String from, String to, ChatProtocolMessage message, IQ.Type type) throws IQProcessorException {

        try {
            // Every packet this processor builds uses the fixed element name "query" and namespace
            // "quarelio:chatinvite".
            ChatIQ iq = new ChatIQ("query", "quarelio:chatinvite");
            iq.setType(type);

            // Stanza id, sender and recipient are each optional, and a null argument leaves that
            // field untouched by this method.
            if (stanzaId != null) {
                iq.setStanzaId(stanzaId);
            }

            if (from != null) {
                Jid fromXmppBareJid;
                try {
                    fromXmppBareJid = JidCreate.from(from);
                } catch (XmppStringprepException e) {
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

            logger.info(String.format("GroupChatInitializedData: Creating IQ"));

            // A non-empty error string selects the error form, which copies only the error and
            // stack trace and sets no headers or data. A null error or "" takes the normal path.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("GroupChatInitializedData: Creating IQ Error Payload"));
                iq.setErr(message.getError());
                iq.setStackTrace(message.getStackTrace());

            } else {
                int step = message.getStep();

                // Setting up headers
                iq = headersToIQ(iq, message);

                logger.info(String.format("GroupChatInitializedData: Creating IQ Metadata Payload for step %d", message.getStep()));

                logger.info(String.format("GroupChatInitializedData: Creating IQ Data Payload for step %d", step));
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
    protected GroupChatInitializedData dataFromIQ(int step, ChatIQ iq) throws IQProcessorException {

        try {
            Map<String, String> iqData = iq.getData();
            GroupChatInitializedData data = new GroupChatInitializedData();

            // Inbound, only step 2 is recognised. If the "result" key is absent, the result stays
            // unset instead of failing. A null data map throws NullPointerException, which is
            // wrapped below.
            switch (step) {
                case 2:
                    if (iqData.containsKey("result")) {
                        data.setResult(iqData.get("result"));
                    }
                    break;


                default:
                    // This exception is raised inside the try, so the catch below wraps it. For
                    // step 3 the caller gets the generic parsing text with the "Invalid step ...
                    // 3" message nested inside it.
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
            // If the message carries some other data type, the cast throws ClassCastException,
            // which is reported through the same wrapped exception as any other failure.
            GroupChatInitializedData data = (GroupChatInitializedData) message.getData();

            switch (step) {
                // Outbound, only step 1 is built. HashMap accepts null values, so an unset giid or
                // groupCode is kept as a null entry.
                case 1:
                    map.put("giid", data.getGiid());
                    map.put("groupCode", data.getGroupCode());
                    break;


                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data to IQ packet: %d", step));
            }
            return map;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data to IQ packet: %s", e.toString()));
        }
    }


}
