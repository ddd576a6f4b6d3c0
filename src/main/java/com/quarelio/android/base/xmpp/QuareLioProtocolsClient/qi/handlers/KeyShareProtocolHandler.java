/*
 * Drives the client side of a key-share exchange that sends one masked key to a list of recipients
 * and collects a result for each. preHandle loads crypto values and metadata into the Encrypto,
 * User and Metadata singletons, stores the key uid, target lists, attachment flag and group flag
 * in Session, and returns a step-0 START_STEP message. handle answers even steps. Step 0 yields an
 * empty M1. Step 2 builds one numbered pairing per target and saves them in Session. Step 4
 * matches the peer's per-pairing results back to those pairings by id and publishes them. The
 * key-share fields in Session are cleared when step 4 finishes.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Encrypto;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Metadata;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.ShareV2Contact;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.ShareV2File;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.ShareV2Message;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.ShareV2Pairing;
import com.quarelio.android.base.xmpp.smack.model.FileInfo;
import com.quarelio.android.base.xmpp.smack.models.Session;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KeyShareProtocolHandler extends BaseProtocolHandler {

	public KeyShareProtocolHandler(String action) {
		super(action);
	}

	@Override
	public IProtocolMessage preHandle(NewMessage newMessage, Map<String, Object> inputData) throws ProtocolHandlerException {
		// createCrypto is parsed into a list read by position as qiId, kpart1, kpart3, expo, mod
		// and vval; a list shorter than six entries makes get throw IndexOutOfBoundsException
		// instead of a ProtocolHandlerException.
		String cryptoStringInput = (String) inputData.get("createCrypto");
		if (cryptoStringInput == null) {
			throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the KSV2 Flow");
		}
		logger.info("Taking crypto data");
		ArrayList<String> stringArrayList = null;
		Utils cryptoUtils = new Utils();
		try {
			stringArrayList = cryptoUtils.getGson(cryptoStringInput);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ProtocolHandlerException("User-provided crypto data could not be parsed at the start of the KSV2 Flow");
		}

		String qiId = stringArrayList.get(0);
		String kpart1 = stringArrayList.get(1);
		String kpart3 = stringArrayList.get(2);
		String expo = stringArrayList.get(3);
		String mod = stringArrayList.get(4);
		String vval = stringArrayList.get(5);

		if (kpart1 == null || qiId == null || expo == null || vval == null || mod == null || kpart3 == null ) {

			throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the KSV2 Flow");

		}
		// The crypto is bound before metaData, keyuid and the targets are checked, so a later
		// throw in this method still leaves it in place.
		Encrypto encrypto = Encrypto.getInstance ();
		encrypto.setCrypto(qiId, kpart1, kpart3, expo, mod, vval);
		User.getInstance().bindCrypto(encrypto);

        String metaDataI = (String) inputData.get("metaData");
        if (metaDataI == null) {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the KSV2 Flow");
        }
        Metadata metaData = Metadata.getInstance();
        metaData.setMetaDataInfo(metaDataI);

        String keyUid = (String) inputData.get("keyuid");
		if (keyUid == null) {
			throw new ProtocolHandlerException("User-provided keyuid must be present at the start of the KSV2 Flow");
		}
		Logger.error("keyshareprotocolhandler keyUid received");
		Session session = Session.getInstance();
		session.setKeyuid(keyUid);
		// Both target lists are written to Session before the both-null check, so a throw here
		// leaves Session holding two nulls. Either list alone is enough, and processM2 prefers
		// targetQiid when both are given.
		List<String> targetQiid = (List<String>) inputData.get("targetQiid");
		session.setTargetQiid(targetQiid);
		List<String> targetEmail = (List<String>) inputData.get("targetEmail");
		session.setTargetEmail(targetEmail);
		if (targetQiid == null && targetEmail == null) {
			throw new ProtocolHandlerException("Either targetQiid or targetEmail must be present at the start of the KSV2 Flow");
		}
		// Both values are stored unconditionally and overwrite the previous flow's values.
		// processM2 unboxes keyshareisattachment to a boolean, so it must be present for step 2 to
		// succeed. isgroup may be null, and is then not applied to contacts.
		Boolean keyShareIsAttachment = (Boolean) inputData.get("keyshareisattachment");
		session.setKeyShareIsAttachment (keyShareIsAttachment);
		Integer isGroup = (Integer) inputData.get("isgroup");
		session.setIsGroup(isGroup);

		String actorQiid = User.getInstance().getCrypto().getQiId();
		NewMessage startNewMessage = new NewMessage(actorQiid, "KSV2", 0, createTimestamp());
		return new ProtocolMessage("KSV2", startNewMessage, State.START_STEP);
	}

	/**
	 * Ends the flow without producing a message to send.
	 */
	@Override
	public IProtocolMessage postHandle(NewMessage newMessage) {
		return new ProtocolMessage("KSV2", State.END_FLOW);
	}

	@Override
	public IProtocolMessage handle(NewMessage newMessage) {

		String actorQiid = newMessage.getQiid();
		IProtocolMessage protocolMessage;
		int step = newMessage.getStep();
		try {
			logger.info(String.format("KeyShare message received :: %s", newMessage.getJson()));

			// Only even steps are accepted; each branch returns the next odd step to send, or
			// END_FLOW after step 4. Each processM method handles its own exceptions, so the outer
			// catch covers only failures around them.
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
					return ProtocolError.getErrorMessage(actorQiid, ErrorCode.ERKS4001, "ERKS4001- Invalid Step - Action: " + action + " Step: " + step);
			}
		} catch (Exception e) {
			return ProtocolError.getErrorMessage(newMessage.getQiid(), ErrorCode.ERKS4002, e);
		}

		// The state only selects the log line; the message is returned as built.
		State state = protocolMessage.getState();

		if (state == State.END_STEP){
			logger.info(String.format("%s - KeyShare sending...", actorQiid));
		} else if (state == State.LAST_STEP){
			logger.info(String.format("%s - KeyShare completed :: Perform additional steps upon protocol completion...", actorQiid));
		} else if (state == State.END_STAGE || state == State.END_FLOW){
			logger.info(String.format("%s - KeyShare completed", actorQiid));
		} else if (state == State.ERROR){
			logger.info(String.format("%s - KeyShare completed with error", actorQiid));
		}

		return protocolMessage;
	}

	private IProtocolMessage processM0(NewMessage newMessage){
		try{
			logger.info(String.format("%s - Generating M1", newMessage.getQiid()));

			// M1 reuses the incoming timestamp and carries an empty ShareV2Message.
			NewMessage newMessageT = new NewMessage(newMessage.getQiid(), "KSV2", 1, newMessage.getTimestamp());
			ShareV2Message m1 = new ShareV2Message();
			newMessageT.setData(m1);
			newMessageT.setMetadata(getMessageMetaData(true));
			return new ProtocolMessage("KSV2", newMessageT, State.END_STEP);

		} catch (Exception e){
			return ProtocolError.getErrorMessage(ErrorCode.ERKS4003, e);
		}
	}

	private IProtocolMessage processM2(NewMessage newMessage){
		try{
			logger.info(String.format("%s - Processing M2", newMessage.getQiid()));

			String keyUid = Session.getInstance().getKeyuid();
			List<String> targetQiid = Session.getInstance().getTargetQiid();
			List<String> targetEmail = Session.getInstance().getTargetEmail();
			Integer isGroup = Session.getInstance().getIsGroup();
			Encrypto encrypto = User.getInstance().getCrypto();
			ShareV2Message m2 = ShareV2Message.decodeData(newMessage);
			String xorChallenge = m2.getXorChallenge();
			// The peer's challenge is XORed with the user's vval, with a length argument of 32,
			// and the result seeds the LGenerator together with expo and mod;
			// JoinGroupProtocolHandler derives its mask the same way.
			String xorVval = Data.XORb16(xorChallenge,encrypto.getVval(),32);

			LGenerator lGenerator = new LGenerator(xorVval,encrypto.getExpo(), encrypto.getMod());

			// A mask of length 40 is drawn and XORed with the key uid using the same length, so
			// the share holds only the masked form, KeyShareXor.
			String xal = lGenerator.getL(40);

			// There is only one share as same file will be shared with all contacts in all cases
			String KeyShareXor = Data.XORb16(keyUid, xal, 40);
			// The single file entry has id 0 and a last argument of -1, and this one object is
			// reused in every pairing built below.
			ShareV2File shareV2File = new ShareV2File(0, KeyShareXor, -1);
			ShareV2Message shareV2Message = new ShareV2Message();
            boolean keyShareIsAttachment = Session.getInstance().getKeyShareIsAttachment();

			ShareV2Contact contact;
			Map<Integer, ShareV2Pairing> resultMap = new HashMap<>();
			int targetCount;
			int targetType;
			List<?> targetList;
			// targetType 1 marks qiid targets and 0 marks email targets. targetCount becomes the
			// pairing id and starts at 0 in every branch.
			if (targetQiid != null){
				targetCount = 0;
				targetType = 1;
				targetList = targetQiid;
			} else {
				if (targetEmail != null){
					targetCount = 0;
					targetType = 0;
					targetList = targetEmail;
				} else {
					targetCount = 0;
					targetType = 1;
					targetList = null;
				}
			}
			// For example, targetQiid [a, b] gives contacts with a and b in the second constructor
			// slot, pairings with ids 0 and 1, and resultMap {0 to a's pairing, 1 to b's pairing}.
			for(Object target : targetList){

				if (targetType == 0){
					contact = new ShareV2Contact((String) target, null);
				} else {
					contact = new ShareV2Contact(null, (String) target);
				}
                if( isGroup != null )
                    contact.setIsGroup(isGroup);
                ShareV2Pairing shareV2Pairing;
				logger.info(String.format("%s - Generating Share for File %s and Contact %s.  KeyShareAttachment is %s.", newMessage.getQiid(), shareV2File.getXorChecksum(), target, keyShareIsAttachment ? "set" : "not set"));
				// The last two constructor arguments are 1 and 1 when the key share is an
				// attachment and 0 and 0 otherwise; the remaining arguments are the same in both
				// cases.
				if (!keyShareIsAttachment){
					shareV2Pairing = new ShareV2Pairing(targetCount, shareV2File, contact, 0, 0, 0, 0);
				} else {
					shareV2Pairing = new ShareV2Pairing(targetCount, shareV2File, contact, 0, 0, 1, 1);
				}
				shareV2Message.addShare(shareV2Pairing);

				resultMap.put(targetCount, shareV2Pairing);
				targetCount++;
			}

            // processM4 uses this map to turn the ids the peer returns back into the pairings sent
            // here.
            Session.getInstance().setShareMap(resultMap);

            // M3 carries over the incoming timestamp and UUID.
            NewMessage newMessageT = new NewMessage(newMessage.getQiid(), "KSV2", 3, newMessage.getTimestamp(), newMessage.getUUID());
			newMessageT.setData(shareV2Message);
			newMessageT.setMetadata(getMessageMetaData(true));

			return new ProtocolMessage("KSV2", newMessageT, State.END_STEP);
		} catch (Exception e){
			return ProtocolError.getErrorMessage(newMessage.getQiid(), ErrorCode.ERKS4004, e);
		}
	}

	private IProtocolMessage processM4(NewMessage newMessage){
		try{
			String actorQiid = newMessage.getQiid();
			logger.info(String.format("%s - Processing M4", actorQiid));

			ShareV2Message m4 = ShareV2Message.decodeData(newMessage);
            List<ShareV2Pairing> shares = m4.getShares();

            // Shares whose id is in the saved map go into results, keyed by the original pairing.
            // Shares with ids not found go only to logUserResults, where they are counted in the
            // log but not returned.
            Map<Integer , ShareV2Pairing> shareIdMap = Session.getInstance().getShareMap();
            Map<ShareV2Pairing , String> results = new HashMap<>();
            List<String> logUserResults = new ArrayList<>();
            for (ShareV2Pairing share : shares) {
                int id = share.getId();
                String result = share.getResult();
                ShareV2Pairing pairingFromMap = shareIdMap.get(id);
                if (pairingFromMap != null){
                    results.put(pairingFromMap, result);
                } else {
                    logUserResults.add(result);
                }
            }
            // The output is set before counting, so it stays set even if a later line throws and
            // the step returns ERKS4005.
            setOutputParam("keyshareresult", results);
			// Counting ignores case. For example, values [success, SUCCESS, denied] give 2
			// successes and 1 error.
			Predicate<String> stringPredicate = s -> s.equalsIgnoreCase("success");
            long numberSuccess = Stream.of(results.values())
                .filter(stringPredicate )
                .count(); 
			long numberError = results.size() - numberSuccess;
			logger.info(String.format("Number of success: %d, Number of error: %d", numberSuccess, numberError));

            numberSuccess = Stream.of(logUserResults)
                .filter(stringPredicate )
                .count(); 
			numberError = logUserResults.size() - numberSuccess;
			logger.info(String.format("Number of success: %d, Number of error: %d, for KeyShare with Log User", numberSuccess, numberError));

            // File details come only from the first returned share, so an empty shares list throws
            // here and the step ends with ERKS4005. The filename and link outputs are set only
            // when that share has file info.
            FileInfo fileInfo = shares.get(0).getFileInfo();
            if (fileInfo != null) {
                logger.info(String.format("%s - FileInfo  filename=%s, filelink=%s", actorQiid, fileInfo.getFilename() , fileInfo.getLink()));
                setOutputParam("keysharefilename", fileInfo.getFilename());
                setOutputParam("keysharefilelink", fileInfo.getLink());
            } 

			return new ProtocolMessage("KSV2", State.END_FLOW);

		} catch (Exception e){
			return ProtocolError.getErrorMessage(newMessage.getQiid(), ErrorCode.ERKS4005, e);
		} finally {
			// Runs on both success and failure, so the key uid, targets and share map do not
			// outlive step 4.
			clearSessionData();
		}
	}

	/**
	 * Resets only the key uid, the target lists and the share map. The attachment flag and group
	 * flag stay in Session until the next preHandle overwrites them.
	 */
	private void clearSessionData() {
        Logger.error("keyshareprotocolhandler clearSessionData " );
		Session session = Session.getInstance();
		session.setKeyuid(null);
		session.setTargetQiid(null);
		session.setTargetEmail(null);
        session.setShareMap(null);
	}
}
