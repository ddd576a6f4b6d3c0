/*
 * Runs the client side of the UNSH exchange, which sends a masked key uid and a list of contacts.
 * preHandle checks the caller's inputs and stores the crypto parts and metadata in their
 * singletons. It puts the key uid, targets and group flag in the shared Session, then emits a
 * step-0 message from the bound qiId. handle answers incoming steps 0, 2 and 4 with step 1, step 3
 * and the end of the flow. processM2 reads back what preHandle stored, so preHandle must run first
 * in the same process, and processM4 clears the Session entries whatever the outcome.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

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
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.model.user.KeyContact;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.KeyFile;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.KeyShareContact;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.KeyShareFile;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.KeyUnshareMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.smack.models.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KeyUnshareProtocolHandler extends BaseProtocolHandler {
    public KeyUnshareProtocolHandler(String action) {
        super(action);
    }

    @Override
    public IProtocolMessage preHandle(NewMessage message, Map<String, Object> inputParams) throws ProtocolHandlerException {
        Encrypto crypto;
        ArrayList<String> temOutputArray = null;

        // Inputs are read by cast, so a value of another type throws ClassCastException, which
        // escapes as is rather than as a ProtocolHandlerException.
        String createCryptoJSON = (String) inputParams.get("createCrypto");
        if (null != createCryptoJSON) {
            logger.info("Taking crypto data");

            Utils instance = new Utils();
            try {
                // A JSON parse failure is reported with the same missing-crypto message as an
                // absent createCrypto entry.
                temOutputArray = instance.getGson(createCryptoJSON);
            } catch (JSONException e) {
                throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the UNSH Flow");
            }

            // The parsed list is read by position: 0 qiId, 1 kpart1, 2 kpart3, 3 expo, 4 mod,
            // 5 vval. A list with fewer than six entries throws IndexOutOfBoundsException before
            // the null check runs.
            String qiId = temOutputArray.get(0);
            String kpart1 = temOutputArray.get(1);
            String kpart3 = temOutputArray.get(2);
            String expo = temOutputArray.get(3);
            String mod = temOutputArray.get(4);
            String vval = temOutputArray.get(5);

            // All six parts are required, and a null in any of them rejects the call before
            // Encrypto is touched, so the earlier crypto state stays as it was.
            if (null == kpart1 || null == qiId ||
                    null == mod || null == expo ||
                    null == kpart3 || null == vval) {
                throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the UNSH Flow");
            }

            // The Encrypto singleton is overwritten and bound to User, and the later steps read it
            // back through User.getInstance().getCrypto().
            crypto = Encrypto.getInstance();
            crypto.setCrypto(qiId, kpart1, kpart3, expo, mod, vval);
            User.getInstance().bindCrypto(crypto);
        } else {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the UNSH Flow");
        }


        // Crypto is stored before this check and metadata before the keyuid check, so a call
        // rejected further down has still replaced both.
        String metaData = (String) inputParams.get("metaData");
        if (null != metaData) {
            Metadata.getInstance().setMetaDataInfo(metaData);
        } else {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the UNSH Flow");
        }

        // ユーザー入力
        String keyUid = (String) inputParams.get("keyuid");
        if (null != keyUid) {
            Logger.error("keyunshareprotocolhandler keyUid - " + keyUid);

            Session session = Session.getInstance();
            session.setKeyuid(keyUid);

            // Both lists reach the Session before the check below, so a rejected call still leaves
            // them there, possibly as null. The unchecked cast does not verify element types.
            List<String> targetQiidList = (List<String>) inputParams.get("targetQiid");
            session.setTargetQiid(targetQiidList);

            List<String> targetEmailList = (List<String>) inputParams.get("targetEmail");
            session.setTargetEmail(targetEmailList);

            // Only both-null is rejected. An empty targetQiid list passes, and in processM2 it
            // takes precedence over any email list and yields no contacts.
            if (targetQiidList == null && targetEmailList == null) {
                throw new ProtocolHandlerException("Either targetQiid or targetEmail must be present at the start of the UNSH Flow");
            }

            // isgroup may be absent, and a null Integer is stored as is and later given to every
            // KeyShareContact.
            Integer isGroup = (Integer) inputParams.get("isgroup");
            session.setIsGroup(isGroup);

        } else {
            throw new ProtocolHandlerException("User-provided keyuid must be present at the start of the UNSH Flow");
        }


        // The step-0 message uses the qiId bound above and a fresh timestamp, and START_STEP marks
        // the start of the flow.
        String keyShareQiid = User.getInstance().getCrypto().getQiId();
        NewMessage newMessage = new NewMessage(keyShareQiid, "UNSH", 0, createTimestamp());

        return new ProtocolMessage("UNSH", newMessage, State.START_STEP);
    }

    @Override
    public IProtocolMessage postHandle(NewMessage message) {
        // Returns END_FLOW for any message passed.
        return new ProtocolMessage("UNSH", State.END_FLOW);
    }

    @Override
    public IProtocolMessage handle(NewMessage message) {
        IProtocolMessage response;
        String qiid = message.getQiid();
        // Only even incoming steps are valid, and each one produces the next odd step or ends the
        // flow. Any other step returns ERUS4001 directly and skips the state logging below.
        int step = message.getStep();

        try {
            logger.info(String.format("KeyUnshare message received :: %s", message.getJson()));

            switch (step) {
                case 0:
                    response = processM0(message);
                    break;
                case 2:
                    response = processM2(message);
                    break;
                case 4:
                    response = processM4(message);
                    break;
                default:
                    return ProtocolError.getErrorMessage(qiid, ErrorCode.ERUS4001, "ERUS4001- Invalid Step - Action: " + action + " Step: " + step);
            }
        } catch (Exception e) {
            // Each processM method catches its own exceptions, so this catch is reached by
            // failures outside them, such as message.getJson().
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERUS4002, e);
        }

        // The state only picks a log line, and the response is returned unchanged.
        State state = response.getState();

        if (state == State.END_STEP) {
            logger.info(String.format("%s - KeyUnshare sending...", qiid));
        } else if (state == State.LAST_STEP) {
            logger.info(String.format("%s - KeyUnshare completed :: Perform additional steps upon protocol completion...", qiid));
        } else if (state == State.END_STAGE || state == State.END_FLOW) {
            logger.info(String.format("%s - KeyUnshare completed", qiid));
        } else if (state == State.ERROR) {
            logger.info(String.format("%s - KeyUnshare completed with error", qiid));
        }

        return response;
    }

    private IProtocolMessage processM0(NewMessage message) {
        try {
            logger.info(String.format("%s - Generating M1", message.getQiid()));

            // Step 1 keeps the incoming qiid and timestamp and carries an empty KeyUnshareMessage.
            // No UUID is passed here, unlike step 3.
            NewMessage newMessage = new NewMessage(message.getQiid(), "UNSH", 1, message.getTimestamp());
            KeyUnshareMessage payload = new KeyUnshareMessage();
            newMessage.setData(payload);
            newMessage.setMetadata(getMessageMetaData(true));

            return new ProtocolMessage("UNSH", newMessage, State.END_STEP);
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERUS4003, e);
        }
    }

    private IProtocolMessage processM2(NewMessage message) {
        try {
            logger.info(String.format("%s - Processing M2", message.getQiid()));

            // These values come from preHandle. After a processM4 has run, keyuid and both target
            // lists read here are null.
            Encrypto crypto = User.getInstance().getCrypto();
            Session session = Session.getInstance();
            String keyuid = session.getKeyuid();
            List<String> targetQiidList = session.getTargetQiid();
            List<String> targetEmailList = session.getTargetEmail();
            Integer isGroup = session.getIsGroup();

            KeyUnshareMessage payload = KeyUnshareMessage.decodeData(message);
            String xorChallenge = payload.getXorChallenge();

            // The incoming XOR challenge is combined with vval at width 32 to give sval. sval
            // seeds LGenerator together with expo and mod, and its 40-wide output masks keyuid
            // with the same XOR.
            String sval = Data.XORb16(xorChallenge, crypto.getVval(), 32);
            LGenerator lgen = new LGenerator(sval, crypto.getExpo(), crypto.getMod());
            String nLuid = lgen.getL(40);
            String xorKeyuid = Data.XORb16(keyuid, nLuid, 40);

            // KeyFile send
            ArrayList<KeyFile> fileArray = new ArrayList<>();
            KeyShareFile fileObj = new KeyShareFile(40, xorKeyuid, null, 1);
            KeyFile keyFile = new KeyFile(fileObj);
            fileArray.add(keyFile);

            // KeyShareContact send
            ArrayList<KeyContact> contactArray = new ArrayList<>();
            // targetQiid takes precedence. With two qiids and one email, only two qiid contacts
            // are built and the email is dropped; every contact gets the same isGroup value.
            if (targetQiidList != null) {
                for (String target : targetQiidList) {
                    KeyContact contact = new KeyContact(new KeyShareContact(null, target, isGroup));
                    contactArray.add(contact);
                }
            } else if (targetEmailList != null) {
                for (String email : targetEmailList) {
                    KeyContact contact = new KeyContact(new KeyShareContact(email, null, isGroup));
                    contactArray.add(contact);
                }
            }

            KeyUnshareMessage unshareMessage = new KeyUnshareMessage();
            unshareMessage.setFiles(fileArray);
            unshareMessage.setUnShares(contactArray);

            // Step 3 echoes the incoming UUID as well as the qiid and timestamp.
            NewMessage newMessage = new NewMessage(message.getQiid(), "UNSH", 3, message.getTimestamp(), message.getUUID());
            newMessage.setData(unshareMessage);
            newMessage.setMetadata(getMessageMetaData(true));

            return new ProtocolMessage("UNSH", newMessage, State.END_STEP);
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERUS4004, e);
        }
    }

    private IProtocolMessage processM4(NewMessage message) {
        try {
            String qiid = message.getQiid();
            logger.info(String.format("%s - Processing M4", qiid));

            KeyUnshareMessage payload = KeyUnshareMessage.decodeData(message);

            List<String> unshareResults = payload.getUnshareResults();
            // The results are published as keyunshareresult before counting. A null list then
            // makes the stream throw, which returns ERUS4005 after the output was already set.
            setOutputParam("keyunshareresult", unshareResults);

            // Matching ignores case and any other value counts as an error: ["success", "SUCCESS",
            // "failed"] gives 2 successes and 1 error. The counts are only logged.
            long successCount = unshareResults.stream().filter(result -> result.equalsIgnoreCase("success")).count();
            long errorCount = unshareResults.size() - successCount;
            logger.info(String.format("Number of success: %d, Number of error: %d", successCount, errorCount));

            return new ProtocolMessage("UNSH", State.END_FLOW);
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERUS4005, e);
        } finally {
            // This runs on success and on error alike, so a new UNSH flow has to start again from
            // preHandle.
            clearSessionData();
        }
    }

    /**
     * Resets the key uid and both target lists in the shared Session, while isGroup and the
     * Encrypto and Metadata singletons keep their values.
     */
    private void clearSessionData() {
        Logger.error("keyunshareprotocolhandler clearSessionData");
        Session session = Session.getInstance();
        session.setKeyuid(null);
        session.setTargetQiid(null);
        session.setTargetEmail(null);
    }
}
