/*
 * Narrows IQProcessor to ChatProtocolMessage and ChatIQ by restating each of its four methods with
 * those types. BaseChatIQProcessor and the factory's processors implement this interface.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessor;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import org.jivesoftware.smack.packet.IQ;

public interface ChatIQProcessor extends IQProcessor<ChatProtocolMessage, ChatIQ> {

    ChatProtocolMessage fromIQ(ChatIQ iq) throws IQProcessorException;

    ChatIQ toIQ(ChatProtocolMessage data, IQ.Type type) throws IQProcessorException;

    /**
     * BaseChatIQProcessor routes its other two toIQ forms through this one, passing null ids and
     * addresses or those copied from a previous stanza.
     */
    ChatIQ toIQ(String stanzaId, String to, String from, ChatProtocolMessage data, IQ.Type type) throws IQProcessorException;

    ChatIQ toIQ(ChatIQ previousIQ, ChatProtocolMessage data, IQ.Type type) throws IQProcessorException;
}
