package com.quarelio.android.base.xmpp.smack.services;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;

import java8.util.concurrent.CompletableFuture;

/**
 * Base contract for every resource: send a message with an explicit service type and retry count,
 * and receive the service's reply as a future.
 */
public interface BaseResource {
    /**
     * Creates a NewMessage with the payload included in the newMessage
     * applies defaultSCType to the message before
     * asynchronously sending it to the server
     * waits for the response from the server
     * @param newMessage contains the payload which goes through the service
     * @param defaultSCType is the default SC type such as REPO or QI
     * @param retryCounter is the number of retry when failed
     * @return returns the response (NewMessage) from the service in a completable future
     */
    CompletableFuture<NewMessage> performService(NewMessage newMessage, String defaultSCType, int retryCounter);
}
