package com.quarelio.android.base.xmpp.smack.protocol.qi;

import com.quarelio.android.base.xmpp.smack.models.Flow;
import com.quarelio.android.base.xmpp.smack.protocol.IProgressListener;

import java.util.Map;

import java8.util.concurrent.CompletableFuture;

/**
 * This is the API for doing the async protocol flow orchestration.
 *
 */
public interface IAsyncProtocolOrchestrator {

    /**
     * This does the flow based on the action specified.
     *
     * @param action         - The type of flow that will be run
     * @param inputMap       - The dictionary of values required as inputs.  These are the values on the first message sent (StartRequest)
     * @param progressListen - Interface for giving progress on the flow.  This can be null if no progress message is needed.
     * @return - Task that can return the dictionary of out values.
     */
    CompletableFuture<Map<String, Object>> doFlow(Flow action, Map<String, Object> inputMap, IProgressListener progressListen);

    /**
     * This cancels the task in whatever state it is in;
     */
    void cancelTask();
}
