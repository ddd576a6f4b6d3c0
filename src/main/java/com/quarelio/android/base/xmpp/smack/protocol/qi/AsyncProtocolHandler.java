/*
 * Contract for a handler that takes a protocol message and returns a future of the reply message,
 * holds a progress listener, and can be told to cancel.
 */
package com.quarelio.android.base.xmpp.smack.protocol.qi;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.smack.protocol.IProgressListener;

import java8.util.concurrent.CompletableFuture;

public interface AsyncProtocolHandler {

    CompletableFuture<IProtocolMessage> handleMessage(IProtocolMessage message) throws ProtocolHandlerException;

    void addProgressListener(IProgressListener progressListener);

    void cancelTask();

}
