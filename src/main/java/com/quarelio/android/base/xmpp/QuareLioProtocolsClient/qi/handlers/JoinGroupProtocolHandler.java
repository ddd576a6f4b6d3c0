/*
 * Drives the client side of a group-join exchange as a small step machine. preHandle parses the
 * caller's crypto values, metadata and group auth code into the shared Encrypto, User, Metadata
 * and Session singletons, then returns a step-0 START_STEP message. handle receives even-numbered
 * steps and answers each with the next odd step. Step 0 yields an empty M1, step 2 turns the
 * peer's challenge into a masked, Base64-encoded auth code sent as M3, and step 4 publishes the
 * peer's result and ends the flow. The group auth code stays in Session from preHandle until
 * processM4 clears it.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import android.util.Base64;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Encrypto;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Metadata;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.protocolmessages.groups.JoinGroupMessage;
import com.quarelio.android.base.xmpp.smack.models.Session;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class JoinGroupProtocolHandler extends BaseProtocolHandler {

	public JoinGroupProtocolHandler(String action) {
		super(action);
	}

	@Override
	public IProtocolMessage preHandle(NewMessage newMessage, Map<String, Object> inputData) throws ProtocolHandlerException {
		// createCrypto must be a JSON string that getGson turns into a list, read by position as
		// qiId, kpart1, kpart3, expo, mod and vval; a list with fewer than six entries makes get
		// throw IndexOutOfBoundsException instead of a ProtocolHandlerException.
		String cryptoStringInput = (String) inputData.get("createCrypto");
		if (cryptoStringInput == null) {
			throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the JGRP Flow");
		}
		logger.info("Taking crypto data");
		ArrayList<String> stringArrayList = null;
		Utils cryptoUtils = new Utils();
		try {
			stringArrayList = cryptoUtils.getGson(cryptoStringInput);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the JGRP Flow");
		}
		String qiId = stringArrayList.get(0);
		String kpart1 = stringArrayList.get(1);
		String kpart3 = stringArrayList.get(2);
		String expo = stringArrayList.get(3);
		String mod = stringArrayList.get(4);
		String vval = stringArrayList.get(5);

		if (kpart1 == null || qiId == null || expo == null || vval == null || mod == null || kpart3 == null ) {

			throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the JGRP Flow");

		}

		// The crypto is bound to User before metaData and groupauthcode are checked, so a later
		// throw in this method still leaves the new crypto in place.
		Encrypto encrypto = Encrypto.getInstance ();
		encrypto.setCrypto(qiId, kpart1, kpart3, expo, mod, vval);
		User.getInstance().bindCrypto(encrypto);

		String metaDataI = (String) inputData.get("metaData");
		if (metaDataI == null) {
			throw new ProtocolHandlerException("User-provided meta data must be present at the start of the JGRP Flow");
		}
		Metadata metaData = Metadata.getInstance();
		metaData.setMetaDataInfo(metaDataI);
		String groupauthcode = (String) inputData.get("groupauthcode");
		if (groupauthcode == null) {
			throw new ProtocolHandlerException("User-provided group auth code must be present at the start of the JGRP Flow");
		}
		Session session = Session.getInstance();
		// Stored here so that processM2 can read it during a later handle call; only processM4
		// resets it.
		session.setGroupAuthCode(groupauthcode);

		// The actor id comes from the crypto just bound, so the start message carries the same
		// qiId that was parsed from createCrypto.
		String actorQiid = User.getInstance().getCrypto().getQiId();
		NewMessage startNewMessage = new NewMessage(actorQiid, "JGRP", 0, createTimestamp());
		return new ProtocolMessage("JGRP", startNewMessage, State.START_STEP);
	}

	/**
	 * Ends the flow without producing a message to send.
	 */
	@Override
	public IProtocolMessage postHandle(NewMessage newMessage) {
		return new ProtocolMessage("JGRP", State.END_FLOW);
	}

	@Override
	public IProtocolMessage handle(NewMessage newMessage) {

		String actorQiid = newMessage.getQiid();
		IProtocolMessage protocolMessage;
		int step = newMessage.getStep();
		try {
			logger.info(String.format("JoinGroup message received :: %s", newMessage.getJson()));

			// Only even steps are accepted; each branch returns the next odd step to send, or
			// END_FLOW after step 4. Each processM method turns its own exceptions into error
			// messages, so the outer catch covers only failures around them, such as building the
			// JSON for the log line.
			switch (step) {

				case 0:
					protocolMessage = processM0(newMessage);
					break;

				case 2:
					protocolMessage = processM2(newMessage);
					break;

				case 4:
					protocolMessage = processM4(newMessage);
					break;

				default:
					return ProtocolError.getErrorMessage(actorQiid, ErrorCode.ERJG4001, "ERJG4001- Invalid Step - Action: " + action + " Step: " + step);
			}
		} catch (Exception e) {
			return ProtocolError.getErrorMessage(newMessage.getQiid(), ErrorCode.ERJG4002, e);
		}

		// The state only selects the log line; the message is returned unchanged whatever its
		// state.
		State state = protocolMessage.getState();

		if (state == State.END_STEP){
			logger.info(String.format("%s - JoinGroup sending...", actorQiid));
		} else if (state == State.LAST_STEP){
			logger.info(String.format("%s - JoinGroup completed :: Perform additional steps upon protocol completion...", actorQiid));
		} else if (state == State.END_STAGE || state == State.END_FLOW){
			logger.info(String.format("%s - JoinGroup completed", actorQiid));
		} else if (state == State.ERROR){
			logger.info(String.format("%s - JoinGroup completed with error", actorQiid));
		}

		return protocolMessage;


	}

	private IProtocolMessage processM0(NewMessage newMessage){
		try{
			logger.info(String.format("%s - Generating M1", newMessage.getQiid()));

			// M1 reuses the incoming timestamp and sets no UUID, unlike M3, which copies the
			// incoming UUID.
			NewMessage newMessageT = new NewMessage(newMessage.getQiid(), "JGRP", 1, newMessage.getTimestamp());
			JoinGroupMessage m1 = new JoinGroupMessage();
			newMessageT.setData(m1);
			newMessageT.setMetadata(getMessageMetaData(true));
			return new ProtocolMessage("JGRP", newMessageT, State.END_STEP);

		} catch (Exception e){
			return ProtocolError.getErrorMessage(ErrorCode.ERJG4003, e);
		}
	}

	private IProtocolMessage processM2(NewMessage newMessage){
		try{
			logger.info(String.format("%s - Processing M2", newMessage.getQiid()));

			Encrypto encrypto = User.getInstance().getCrypto();
			Session session = Session.getInstance();
			String groupauthcode = session.getGroupAuthCode();

			JoinGroupMessage m2 = JoinGroupMessage.decodeData(newMessage);
			String userChallenge = m2.getXorChallenge();
			// The peer's challenge is XORed with the user's vval through XORb16 with a length
			// argument of 32, and the result seeds the LGenerator together with the user's expo
			// and mod.
			String sharedAESKey = Data.XORb16(userChallenge,encrypto.getVval(),32);
			byte[] groupauthcodeB = groupauthcode.getBytes("UTF-8");

			LGenerator lGenerator = new LGenerator(sharedAESKey,encrypto.getExpo(),encrypto.getMod());
			// getL is asked for as many characters as the auth code has UTF-8 bytes. For example,
			// a six-character ASCII code gives 6 bytes and a call to getL(6), and the UTF-8 bytes
			// of that result are then XORed byte by byte with the code.
			String xal = lGenerator.getL(groupauthcodeB.length);
			byte[] xalB = xal.getBytes("UTF-8");

			byte[] xor = Data.XORBytes(groupauthcodeB,xalB);
			// Flag 0 is Base64.DEFAULT, so the encoded string can contain line breaks.
			String AuthCodeXor = Base64.encodeToString(xor,0);

			JoinGroupMessage m3 = new JoinGroupMessage();
			m3.setXorAuthCode(AuthCodeXor);
			NewMessage newMessageT = new NewMessage(newMessage.getQiid(), "JGRP", 3, newMessage.getTimestamp(), newMessage.getUUID());
			newMessageT.setData(m3);
			newMessageT.setMetadata(getMessageMetaData(true));

			return new ProtocolMessage("JGRP", newMessageT, State.END_STEP);
		} catch (Exception e){
			return ProtocolError.getErrorMessage(newMessage.getQiid(), ErrorCode.ERJG4004, e);
		}
	}

	private IProtocolMessage processM4(NewMessage newMessage){
		try{
			String actorQiid = newMessage.getQiid();
			logger.info(String.format("%s - Processing M4", actorQiid));

			JoinGroupMessage m4 = JoinGroupMessage.decodeData(newMessage);
			String result = m4.getResult();
			// The peer's result string is handed back to the caller as the output parameter
			// "result".
			setOutputParam("result", result);

			return new ProtocolMessage("JGRP", State.END_FLOW);

		} catch (Exception e){
			return ProtocolError.getErrorMessage(newMessage.getQiid(), ErrorCode.ERJG4005, e);
		} finally {
			// Runs whether decoding succeeds or throws, so the auth code does not outlive step 4.
			clearSessionData();
		}
	}

	/**
	 * Nulls only the group auth code set in preHandle; Encrypto and Metadata keep their values.
	 */
	private void clearSessionData(){
		Session session = Session.getInstance();
		session.setGroupAuthCode(null);
	}
}
