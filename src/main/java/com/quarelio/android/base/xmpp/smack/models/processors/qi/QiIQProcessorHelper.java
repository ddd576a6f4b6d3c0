/*
 * Static adapters that let callers holding the generic IQ and IMessage types use a QiIQProcessor,
 * by casting the arguments to QiIQ and NewMessage and delegating.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.messages.IMessage;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessor;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;

public abstract class QiIQProcessorHelper implements IQProcessor<NewMessage, QiIQ> {
    public static IMessage fromIQ(QiIQProcessor processor, IQ iq) throws IQProcessorException {
        // A packet or message of any other type makes the cast throw ClassCastException before the
        // processor runs; the same holds for each method below.
        return processor.fromIQ((QiIQ)iq);
    }

    public static IQ toIQ(QiIQProcessor processor, IMessage message, IQ.Type iqType) throws IQProcessorException {
        return processor.toIQ((NewMessage) message, iqType);
    }

    public static IQ toIQ(QiIQProcessor processor, String stanzaId, String from, String to, IMessage message, IQ.Type iqType) throws IQProcessorException {
        return processor.toIQ(stanzaId, from, to, (NewMessage) message, iqType);
    }

    public static IQ toIQ(QiIQProcessor processor, IQ iq, IMessage message, IQ.Type iqType) throws IQProcessorException {
        return processor.toIQ((QiIQ)iq, (NewMessage) message, iqType);
    }
}
