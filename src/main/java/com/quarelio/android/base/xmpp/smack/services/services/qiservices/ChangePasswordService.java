/*
 * Thin QiService subclass whose constructor logs its endpoint and whose performService logs once,
 * then passes the request straight to the base implementation.
 */
package com.quarelio.android.base.xmpp.smack.services.services.qiservices;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.services.model.messages.Request;

import java8.util.concurrent.CompletableFuture;

public class ChangePasswordService extends QiService {

    public ChangePasswordService(String endpoint) {
        super(endpoint);
        logger.info(String.format("ChangePasswordService created with the following endpoint: %s", endpoint));
    }
    @Override
    public CompletableFuture<NewMessage> performService(Request request) {
        logger.info("Performing ChangePasswordService...");
        // Nothing is added to the request or the result; all sending and decoding happens in
        // QiService.
        return super.performService(request);
    }
}
