/*
 * Thin QiService subclass whose constructor logs the endpoint it receives and whose performService
 * logs one line before handing the request, unchanged, to the base implementation.
 */
package com.quarelio.android.base.xmpp.smack.services.services.qiservices;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.services.model.messages.Request;

import java8.util.concurrent.CompletableFuture;

public class AuthenticationService extends QiService {

    public AuthenticationService(String endpoint) {
        super(endpoint);
        logger.info(String.format("AuthenticationService created with the following endpoint: %s", endpoint));
    }
    @Override
    public CompletableFuture<NewMessage> performService(Request requestWrapper) {
        logger.info("Performing AuthenticationService...");
        // The caller gets the base class's future as is, including its error mapping and cleanup.
        return super.performService(requestWrapper);
    }
}
