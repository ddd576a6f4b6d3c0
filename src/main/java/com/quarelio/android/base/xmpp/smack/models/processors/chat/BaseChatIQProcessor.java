package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chatInvite.ChatInviteData;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.packet.IQ;

public abstract class BaseChatIQProcessor implements ChatIQProcessor {
    protected final Logger logger;
    protected final String namespace;

    protected BaseChatIQProcessor(String namespace) {
        logger = Logger.getLogger(this.getClass().getSimpleName());
        this.namespace = namespace;
    }

    /**
     * Maps the parts of the stanza that are part of the XML packet/IQ
     * protocol.
     *
     * @param iq the incoming stanza
     * @throws IQProcessorException if an exception occurs during the operation
     */
    @Override
    public ChatProtocolMessage fromIQ(ChatIQ iq) throws IQProcessorException {
        try {
            String pid = iq.getStanzaId();
            final String action = iq.getAction();
            final int step = iq.getStep();
            logger.info(String.format("%s - Action :: %s", pid, action));
            logger.info(String.format("%s - Step :: %d", pid, step));

            final ChatProtocolMessage message = new ChatProtocolMessage(iq.getQiid(), action, step, iq.getTimestamp(), iq.getUuid());
            return message;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Unknown error: %s", e.toString()));
        }
    }

    /**
     * Constructs a Chat IQ stanza with the chat protocol information
     * contained in the data parameter
     *
     * @param data the chat protocol message
     * @return the built stanza
     * @throws IQProcessorException if building the stanza fails for any
     *                              reason
     */
    @Override
    public ChatIQ toIQ(ChatProtocolMessage data, IQ.Type type) throws IQProcessorException {
        return toIQ(null, null, null, data, type);
    }

    /**
     * Constructs a Chat IQ stanza extending from a previous Chat IQ
     * stanza
     *
     * @param prevIq the previous Chat IQ to extend from
     * @param data   the data
     * @return the built stanza
     * @throws IQProcessorException if building the stanza fails for any
     *                              reason
     */
    @Override
    public ChatIQ toIQ(ChatIQ prevIq, ChatProtocolMessage data, IQ.Type type) throws IQProcessorException {
        return toIQ(prevIq.getStanzaId(), prevIq.getTo().toString(), prevIq.getFrom()
                .toString(), data, type);
    }

    /**
     * Map headers into Chat IQ object
     *
     * @param iq   chat IQ object
     * @param data chat protocol message
     * @return modified chat IQ object
     */
    protected ChatIQ headersToIQ(ChatIQ iq, ChatProtocolMessage data) {
        iq.setQiid(data.getQiid());
        iq.setAction(data.getAction().toUpperCase());
        iq.setStep(data.getStep());
        iq.setTimestamp(data.getTimestamp());
        iq.setUuid(data.getUUID());
        if (data.getData() != null && data.getData() instanceof ChatInviteData) {
            iq.setInviterJid(((ChatInviteData) data.getData()).getInviterJid());
        }
        return iq;
    }

    protected abstract Map<String, String> dataToIQ(int step, ChatProtocolMessage data) throws Exception;

    @Override
    public abstract ChatIQ toIQ(String stanzaId, String to, String from, ChatProtocolMessage data, IQ.Type type)
            throws IQProcessorException;
}
