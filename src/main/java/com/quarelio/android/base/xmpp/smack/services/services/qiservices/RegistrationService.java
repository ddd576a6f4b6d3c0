/*
 * Thin QiService subclass that logs its endpoint at construction and logs each call before the
 * base implementation handles the request as given.
 */
package com.quarelio.android.base.xmpp.smack.services.services.qiservices;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.services.model.messages.Request;

import java8.util.concurrent.CompletableFuture;

public class RegistrationService extends QiService {

    public RegistrationService(String endpoint) {
        super(endpoint);
        logger.info(String.format("RegistrationService created with the following endpoint: %s", endpoint));
    }
    @Override
    public CompletableFuture<NewMessage> performService(Request request) {
        logger.info("Performing RegistrationService...");
        // The base class's future is returned untouched.
        return super.performService(request);
    }
}
