package com.quarelio.android.base.xmpp.smack.protocol.qi;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.QuareLioProtocolException;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.Flow;

import java.util.Map;

import org.jivesoftware.smack.SmackException;

/**
 * The IProtocolOrchestrator drives a protocol flow by producing the messages to send for each step.
 */
public interface IProtocolOrchestrator {

    /**
     * Starts a protocol flow with the given action and the input map.
     *
     * @param action         - The action desired.
     * @param inputMap       - The input for the starting FSM.  This is specific to each protocol.
     * @return A NewMessage which represents the Start request to be sent
     * @throws QuareLioProtocolException Generates exceptions when fails to construct the start request
     * @throws SmackException based on requirements for the connection
     */
    NewMessage startFlow(Flow action, Map<String, Object> inputMap) throws QuareLioProtocolException, SmackException;

    /**
     * This moves the fsm into the end state
     *
     * @return -  Returns the flow which is being ended
     */
    Flow endFlow();

    /**
     * Handles an incoming protocol message and produces the next one
     *
     * @param message - The received protocol message
     * @return - Generates A message to be sent out.
     * @throws SmackException based on requirements for the connection
     * @throws QuareLioProtocolException when the message cannot be handled
     */
    NewMessage doFlow(NewMessage message) throws SmackException, QuareLioProtocolException;

    /**
     * Gets the current flow that is being handled
     *
     * @return - Returns the flow which is currently being handled
     */
    Flow getCurrFlow();

    /**
     * Returns the output dictionary generated as a result of the FSM
     *
     * @return - A dictionary containing the results as an output
     */
    Map<String, Object> getOutputMap();

    /**
     * Empties the previous outputMap if the instance is re-used
     */
    void clearOutputMap();
}
