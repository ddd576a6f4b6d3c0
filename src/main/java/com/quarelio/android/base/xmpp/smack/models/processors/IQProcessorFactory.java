package com.quarelio.android.base.xmpp.smack.models.processors;

import com.quarelio.android.base.xmpp.messages.IMessage;

import org.jivesoftware.smack.packet.IQ;

public abstract class IQProcessorFactory <T extends IMessage, U extends IQ> {
    /**
     * Creates an IQ Processor for namespace and action
     * @param namespace the namespace for the processor
     * @param action the action the processor handles
     */
    public abstract IQProcessor<T, U> createProcessor(String namespace, String action);

}
