/*
 * Lets callers that hold only the generic IMessage and IQ types use a ChatIQProcessor. Each method
 * casts its arguments to ChatProtocolMessage and ChatIQ and then delegates to the processor method
 * of the same shape.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.messages.IMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessor;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import org.jivesoftware.smack.packet.IQ;

/**
 * Static helpers that forward generic IQ and message calls
 * to a ChatIQProcessor, casting to the chat types
 */
public abstract class ChatIQProcessor$ implements IQProcessor<ChatProtocolMessage, ChatIQ> {
    /**
     * A stanza that is not a ChatIQ fails here with ClassCastException rather than
     * IQProcessorException.
     */
    public static IMessage fromIQ(final ChatIQProcessor processor, final IQ iq) throws IQProcessorException {
        return processor.fromIQ(((ChatIQ)iq));
    }

    /**
     * The processor returns a ChatIQ, but it is handed back as a plain IQ.
     */
    public static IQ toIQ(final ChatIQProcessor processor, final IMessage data, final IQ.Type type) throws IQProcessorException {
        return processor.toIQ(((ChatProtocolMessage)data), type);
    }

    public static IQ toIQ(final ChatIQProcessor processor, final String stanzaId, final String to, final String from, final IMessage data, final IQ.Type type) throws IQProcessorException {
        return processor.toIQ(stanzaId, to, from, (ChatProtocolMessage)data, type);
    }

    /**
     * Both casts run before the processor is called, so a mismatched type fails before any stanza
     * is built.
     */
    public static IQ toIQ(final ChatIQProcessor processor, final IQ previousIQ, final IMessage data, final IQ.Type type) throws IQProcessorException {
        return processor.toIQ(((ChatIQ)previousIQ), ((ChatProtocolMessage)data), type);
    }
}
