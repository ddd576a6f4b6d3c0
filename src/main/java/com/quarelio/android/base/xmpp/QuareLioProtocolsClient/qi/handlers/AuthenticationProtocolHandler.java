/*
 * Runs one side of the AUTH exchange: preHandle builds the opening step-0 message, and handle
 * sends each incoming even step (0, 2, 4, 6) to a processor that either replies with the next odd
 * step or ends the flow. State between rounds lives in the shared Cache singleton, keyed by
 * message timestamp, so for one timestamp M2 must run before M4 and M4 before M6. M2 stores the
 * random p, M4 replaces it with a value cut from a hash, and M6 compares that value with what the
 * peer sends. Failures inside handle come back as ProtocolError messages instead of propagating.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Cache;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Encrypto;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.protocolmessages.AuthenticationMessage;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class AuthenticationProtocolHandler extends BaseProtocolHandler{
	public AuthenticationProtocolHandler(String action) {
		super(action);
	}
	
	@Override
	public IProtocolMessage preHandle(NewMessage message, Map<String, Object> params) throws ProtocolHandlerException {
		String qiid = User.getInstance().getCrypto().getQiId();

		NewMessage newMessage = new NewMessage(qiid, "AUTH", 0, createTimestamp());

		return new ProtocolMessage("AUTH", newMessage, State.START_STEP);
	}
	
	@Override
	public IProtocolMessage postHandle(NewMessage message) {
		// Ends the flow with no outgoing message, whatever the input.
		return new ProtocolMessage("AUTH", State.END_FLOW);
	}
	
	@Override
	public IProtocolMessage handle(NewMessage message) {
		// This qiid is used only for the log lines and the invalid-step error; processor errors
		// read it again from the message.
		String qiid = message.getQiid();
		int step = message.getStep();
		IProtocolMessage result = null;
		
		try {
			logger.info(String.format("Authentication message received :: %s", message.getJson()));
			
			// Only even steps are accepted here; each processor answers with the following odd
			// step (0→1, 2→3, 4→5), or at step 6 closes the flow, so a step-3 message falls to
			// default.
			switch (step) {
				case 0:
					result = processM0(message);
					break;
				case 2:
					result = processM2(message);
					break;
				case 4:
					result = processM4(message);
					break;
				case 6:
					result = processM6(message);
					break;
				default:
					// Returns at once, so an unknown step skips the state logging below.
					String errorMessage = "ERAU4001- Invalid Step - Action: " + action + " Step: " + step;
					return ProtocolError.getErrorMessage(qiid, ErrorCode.ERAU4001, errorMessage);
			}
		} catch (Exception e) {
			// Processor bodies catch their own exceptions, so this catch mainly guards the logging
			// call above.
			return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERAU4002, e);
		}
		
		// Relies on every processor returning a non-null message; the state only selects a log
		// line and never changes the result.
		State state = result.getState();
		
		if (state == State.END_STEP) {
			logger.info(String.format("%s - Authentication sending...", qiid));
		} else if (state == State.LAST_STEP) {
			logger.info(String.format("%s - Authentication completed :: Perform additional steps upon protocol completion...", qiid));
		} else if (state == State.END_STAGE || state == State.END_FLOW) {
			logger.info(String.format("%s - Authentication completed", qiid));
		} else if (state == State.ERROR) {
			logger.info(String.format("%s - Authentication completed with error", qiid));
		}
		
		return result;
	}
	
	/**
	 * M0 - (In) Initiate				| (Out) M1: authCode (A-Privacy-Protocol-Message)
	 */
	private IProtocolMessage processM0(NewMessage message) {
		try {
			logger.info(String.format("%s - Generating M1", message.getQiid()));
			
			
			// Step 1 gets a new timestamp and no UUID argument, unlike the later replies, which
			// copy both from the incoming message.
			NewMessage newMessage = new NewMessage(message.getQiid(), message.getAction(), 1, createTimestamp());
			
			AuthenticationMessage data = new AuthenticationMessage();
			data.setAuthCode(User.getInstance().getAuthCode());
			
			newMessage.setData(data);
			newMessage.setMetadata(getMessageMetaData(false));
			
			return new ProtocolMessage("AUTH", newMessage, State.END_STEP);
		} catch(Exception e) {
			return ProtocolError.getErrorMessage(ErrorCode.ERAU4003, e);
		}
	}
	
	/**
	 * M2 - (In) Succ. Verif.(M1)		| (Out) M3: encrX (A-Privacy-Protocol-Message)
	 */
	private IProtocolMessage processM2(NewMessage message) {
		try {
			logger.info(String.format("%s - Processing M2", message.getQiid()));
			
			Encrypto crypto = User.getInstance().getCrypto();
			AuthenticationMessage data = AuthenticationMessage.decodeData(message);
			
			//1. Decrypt x
			String x = data.getChallenge(crypto.getVval());
			
			//2. Generate p
			String p = Data.random_b16(32);
			
			//3. Generate encrX
			String encrX = Data.aexpobmodmb16(x, p, crypto.getMod(), 32);
			
			//4. Store p
			logger.info(String.format("Caching in processM2, timestamp: %s", message.getTimestamp()));
			// Later replies reuse the incoming timestamp, so processM4 finds p only if the step-4
			// message carries this same timestamp; another exchange with an equal timestamp would
			// overwrite the entry.
			Cache.getInstance().put(message.getTimestamp(), p);
			
			//5. Create Message
			NewMessage newMessage = new NewMessage(message.getQiid(), message.getAction(), 3, message.getTimestamp(), message.getUUID());
			
			AuthenticationMessage newData = new AuthenticationMessage();
			newData.setEncrX(encrX);
			
			newMessage.setData(newData);
			newMessage.setMetadata(getMessageMetaData(false));
			
			return new ProtocolMessage("AUTH", newMessage, State.END_STEP);
		} catch (Exception e) {
			return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERAU4004, e);
		}
	}

	/**
	 * M4 - (In) Succ. Verif.(M3)		| (Out) M5: y (A-Privacy-Protocol-Message)
	 */
	private IProtocolMessage processM4(NewMessage message) {
		try {
			logger.info(String.format("%s - Processing M4", message.getQiid()));
			
			Encrypto crypto = User.getInstance().getCrypto();
			AuthenticationMessage data = AuthenticationMessage.decodeData(message);

			//1. Retrieve the parts from the cache that was stored in M2; just params p (called x here)
			String x = (String)Cache.getInstance().get(message.getTimestamp());
			
			//2. Retrieve recY from the received message.
			String recY = data.getEncrY();

			//3. Compute the xy value. This is what both sides know.
			String xy = Data.aexpobmodmb16(recY, x, crypto.getMod(), 32);
			
			//4. Compute the hash. 
			String hash = "";
			try {
				// Appending crypto.getKpart3() before hashing makes y and newX depend on that
				// stored part as well as on xy.
				hash = SHA1.hash_output_b16(xy + crypto.getKpart3());
			} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
				// Uses ERAU4005, the same code as the outer catch, so both failure sources look
				// alike to the caller.
				return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERAU4005, e);
			}
			
			//5. Compute the new x values
			String y = hash.substring(0, 10);
			// Splits the hash's first 20 characters into two 10-character halves: for a hash
			// starting "0123456789abcdef0123", y is "0123456789" (sent in M5) and newX is
			// "abcdef0123" (kept for M6). A hash shorter than 20 characters throws and ends as
			// ERAU4005.
			String newX = hash.substring(10, 20);

			//6. Store the new x in the cache
			logger.info(String.format("Caching in processM4, timestamp: %s", message.getTimestamp()));
			// Overwrites p under the same timestamp, so p is gone once M4 runs; repeating M4 for
			// that timestamp would treat newX as p.
			Cache.getInstance().put(message.getTimestamp(), newX);

			//7. Finally, create the M5 message to send back
			NewMessage newMessage = new NewMessage(message.getQiid(), message.getAction(), 5, message.getTimestamp(), message.getUUID());
			
			AuthenticationMessage newData = new AuthenticationMessage();
			newData.sety(y);
			
			newMessage.setData(newData);
			// Of the outgoing messages, only this reply, M5, is built with
			// getMessageMetaData(true); M1 and M3 pass false.
			newMessage.setMetadata(getMessageMetaData(true));
			
			return new ProtocolMessage("AUTH", newMessage, State.END_STEP);
		} catch (Exception e) {
			return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERAU4005, e);
		}
	}

	/**
	 * M6 - (In) Succ. Verif.(M4)		| (Out) Success Flow
	 */
	private IProtocolMessage processM6(NewMessage message) {
		try {
			logger.info(String.format("%s - Processing M6", message.getQiid()));

			//1. Get back the hashed value of x that was computed in processM4
			String oldX = (String)Cache.getInstance().get(message.getTimestamp());
			
			//2. Get back the hashed value recX that was sent by the other party in the M6 message.
			AuthenticationMessage data = AuthenticationMessage.decodeData(message);
			// Only the first 10 characters of the received x are compared, matching the
			// 10-character newX; a received x shorter than 10 characters throws and ends as
			// ERAU4006.
			String recX = data.getx().substring(0, 10);

			//3. Compare the 2 hash values to confirm them.
			if(oldX.equals(recX)) {
				// A match ends the whole flow with no reply; the cache entry for this timestamp is
				// left in place.
				return new ProtocolMessage("AUTH", State.END_FLOW);
			} else {
				// A mismatch ends here with a fixed message; a missing cache entry (oldX null,
				// which makes equals throw) also ends as ERAU4006, through the catch.
				return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERAU4006, "x does not match recX");
			}
		} catch (Exception e) {
			return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERAU4006, e);
		}
	}
}
