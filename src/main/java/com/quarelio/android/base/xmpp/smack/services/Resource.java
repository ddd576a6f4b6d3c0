package com.quarelio.android.base.xmpp.smack.services;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;

import java.io.IOException;

import java8.util.concurrent.CompletableFuture;

/**
 * Adds a single-argument send and host and port lookups; the lookups declare IOException, so every
 * caller must handle or rethrow it.
 */
public interface Resource extends BaseResource {
    /**
     * Creates a NewMessage with the payload included in the jsonMessage
     * asynchronously sends it to the server
     * waits for the response from the server
     *
     * @param jsonMessage contains the payload which goes through the service
     * @return returns the response (NewMessage) from the service in a completable future
     */
    CompletableFuture<NewMessage> performService(NewMessage jsonMessage);

    /**
     *
     * @return returns the HOST of the service when needed
     */
    String getDefaultServiceHost() throws IOException;

    /**
     *
     * @return returns the PORT of the service when needed
     */
    int getDefaultServicePort() throws IOException;
}
