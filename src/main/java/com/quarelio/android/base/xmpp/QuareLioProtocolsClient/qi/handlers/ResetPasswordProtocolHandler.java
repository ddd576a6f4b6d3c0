/*
 * Runs the client side of the RSPW password-reset exchange. preHandle opens the flow with a step-0
 * message carrying the qiid from the input map. handle accepts only the server's even steps. Step
 * 0 is answered with a step-1 message holding an empty ResetMessage. Step 2 is decoded into three
 * key parts, which are published as the updateCrypto output parameter, and the flow then ends with
 * no further message.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.ResetMessage;

import java.util.Map;

/**
 * The protocol to reset the user password
 */
public class ResetPasswordProtocolHandler extends BaseProtocolHandler {

	/**
	 * The action is kept by the base class and is quoted in the invalid-step error built by
	 * handle.
	 */
	public ResetPasswordProtocolHandler(String action) {
		super(action);
	}
	
	/**
	 * Perform additional steps before starting the flow
	 * May generate an initial message to start the process
	 * Must set output parameters as required
	 */
	@Override
	public IProtocolMessage preHandle(NewMessage message, Map<String, Object> input) throws ProtocolHandlerException {
		logger.info("Reset Password preliminary step");
		//Create the initial message
		String qiid = (String)input.get("qiid");
		// The qiid cast is unchecked: a missing key gives a null qiid, and a non-String value
		// throws ClassCastException rather than ProtocolHandlerException.
		NewMessage result = new NewMessage(qiid, "RSPW", 0, createTimestamp());
		return new ProtocolMessage("RSPW", result, State.START_STEP);
	}

	/**
	 * Perform additional steps upon protocol completion
	 * May generate a final message
	 * May set output parameters as required
	 */
	@Override
	public IProtocolMessage postHandle(NewMessage message) {
		//Process when protocol is completed
		return new ProtocolMessage("RSPW", State.END_FLOW);
	}
	
	@Override
	public IProtocolMessage handle(NewMessage message) {
		IProtocolMessage result = null;
		int step = message.getStep();
		try {
			logger.info(String.format("ResetPassword message received :: %s", message.getJson()));
			// Only steps 0 and 2 arrive from the peer, because steps 1 and 3 are built here. Any
			// other value, for example 1, returns ERRP4001 naming the action and the step.
			switch (step) {
				case 0:
					result = processM0(message);
					break;
				case 2:
					result = processM2(message);
					break;
				default:
					return ProtocolError.getErrorMessage(ErrorCode.ERRP4001, "ERRP4001- Invalid Step - Action: " + action + " Step: " + step);
			}
		} catch (Exception e) {
			// Both helpers catch their own failures, so this mainly catches exceptions thrown
			// while logging the message JSON.
			return ProtocolError.getErrorMessage(ErrorCode.ERRP4002, e);
		}
		// This chain only logs; the result is returned unchanged whatever its state.
		if (result.getState() == State.END_STEP) {
			logger.info(String.format("ResetPassword sending..."));
		} else if (result.getState() == State.LAST_STEP) {
			logger.info("ResetPassword completed :: Perform additional steps upon protocol completion...");
		} else if (result.getState() == State.END_STAGE) {
			logger.info("ResetPassword completed");
		} else if (result.getState() == State.ERROR) {
			logger.info("ResetPassword completed with error");
		}
		return result;
	}

	
	private IProtocolMessage processM0(NewMessage message) {
		try {
			logger.info(String.format("%s - Generating M1", message.getQiid()));
			// M1 keeps the incoming qiid and timestamp and advances the step to 1.
			NewMessage reply = new NewMessage(message.getQiid(), "RSPW", 1, message.getTimestamp());
			ResetMessage m1 = new ResetMessage();
			reply.setData(m1);
			return new ProtocolMessage("RSPW", reply, State.END_STEP);
		} catch (Exception e) {
			return ProtocolError.getErrorMessage(ErrorCode.ERRP4003, e);
		}
	}
	
	private IProtocolMessage processM2(NewMessage message) {
		try {
			logger.info(String.format("%s - Processing M2", message.getQiid()));
			ResetMessage m2 = ResetMessage.decodeData(message);
			// The array order kpart1, kpart3, expo is the order in which the values appear in the
			// JSON output.
			String[] keys = {m2.getkpart1(), m2.getkpart3(), m2.getexpo()};
			String keysAsString = new Utils().getJson(keys);
			setOutputParam("updateCrypto", keysAsString);
		} catch (Exception e) {
			// Unlike processM0's error, this one carries the qiid of the failing message.
			return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERRP4004, e);
		}
		// END_FLOW carries no message, so nothing is sent after M2.
		return new ProtocolMessage("RSPW", State.END_FLOW);
	}
	
}
