/*
 * Declares the single entry point that takes one protocol message and returns the next, raising
 * failures as either of two checked exceptions.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.QuareLioProtocolException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;

public interface ProtocolHandler {
    IProtocolMessage handleMessage(IProtocolMessage protocolMessage) throws ProtocolHandlerException, QuareLioProtocolException;
}
