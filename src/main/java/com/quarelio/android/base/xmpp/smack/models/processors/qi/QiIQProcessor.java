/*
 * Declares the contract for converting between NewMessage protocol messages and QiIQ packets in
 * both directions, with three ways to build an outgoing packet.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessor;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;

public interface QiIQProcessor extends IQProcessor<NewMessage, QiIQ> {
    NewMessage fromIQ(QiIQ iq) throws IQProcessorException;

    QiIQ toIQ(String stanzaId, String from, String to, NewMessage message, IQ.Type type) throws IQProcessorException;

    QiIQ toIQ(NewMessage message, IQ.Type type) throws IQProcessorException;

    /**
     * Builds a packet from an existing delivery packet and message rather than from a separate id
     * and addresses.
     */
    QiIQ toIQ(QiIQ deliveryIQ, NewMessage deliveryMessage, IQ.Type type) throws IQProcessorException;
}
