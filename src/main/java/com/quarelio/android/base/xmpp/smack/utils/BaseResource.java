/*
 * Gives a performService hook that takes a NewMessage, a protocol prefix and a version; this base
 * version returns null rather than a future, so callers must handle null unless a subclass
 * overrides it.
 */
package com.quarelio.android.base.xmpp.smack.utils;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;

import java8.util.concurrent.CompletableFuture;

public class BaseResource {

    public CompletableFuture<IProtocolMessage> performService(NewMessage request, String protocolPrefix, int version) {

        return null;
    }
}
