/*
 * Defines two-way conversion between a message type and an IQ stanza type; toIQ builds a stanza
 * from bare data, from explicit id and addresses, or from a previous stanza.
 */
package com.quarelio.android.base.xmpp.smack.models.processors;

import com.quarelio.android.base.xmpp.messages.IMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;

import org.jivesoftware.smack.packet.IQ;

public interface IQProcessor<T extends IMessage, U extends IQ> {
    /**
     * A constant shared by every implementation.
     */
    public static final String NAME = "query";

    T fromIQ(U iq) throws IQProcessorException;

    U toIQ(T data, IQ.Type type) throws IQProcessorException;

    U toIQ(String stanzaId, String to, String from, T data, IQ.Type type) throws IQProcessorException;

    U toIQ(U previousIQ, T data, IQ.Type type) throws IQProcessorException;
}
