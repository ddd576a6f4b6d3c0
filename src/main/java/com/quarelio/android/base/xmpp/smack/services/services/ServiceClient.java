/*
 * Generic transport that sends a typed request and returns its typed response as a future.
 */
package com.quarelio.android.base.xmpp.smack.services.services;

import com.quarelio.android.base.xmpp.smack.services.model.messages.Request;
import com.quarelio.android.base.xmpp.smack.services.model.messages.Response;

import java8.util.concurrent.CompletableFuture;

public interface ServiceClient<T extends Request, R extends Response> {
    /**
     * Declared to throw any Exception, so callers must handle broad failures.
     */
    void setup() throws Exception;
    void cleanup();
    CompletableFuture<R> request(T request);
}
