/*
 * Runs the client side of the LGRP exchange, which sends a masked group name and an optional list
 * of contact qiids. preHandle checks the crypto parts, metadata and group name and stores them in
 * the Encrypto, Metadata and Session singletons, then emits a step-0 message from the bound qiId.
 * handle answers incoming steps 0, 2 and 4 with step 1, step 3 and the end of the flow. processM2
 * masks the group name with a pad derived from the incoming challenge, and processM4 publishes the
 * result and clears the Session entries whatever the outcome.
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
import com.quarelio.android.base.xmpp.protocolmessages.groups.CreateGroupMessage;
import com.quarelio.android.base.xmpp.protocolmessages.groups.GroupContacts;
import com.quarelio.android.base.xmpp.protocolmessages.groups.LeaveGroupMessage;
import com.quarelio.android.base.xmpp.smack.models.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class LeaveGroupProtocolHandler extends BaseProtocolHandler {
    public LeaveGroupProtocolHandler(String action) {
        super(action);
    }

    @Override
    public IProtocolMessage preHandle(NewMessage message, Map<String, Object> inputParams) throws ProtocolHandlerException {
        Encrypto crypto;
        ArrayList<String> temOutputArray = null;

        String createCryptoJSON = (String) inputParams.get("createCrypto");
        if (null != createCryptoJSON) {
            logger.info("Taking crypto data");

            Utils instance = new Utils();
            try {
                // A JSON parse failure prints its stack trace and is then reported with the same
                // message as a missing createCrypto entry.
                temOutputArray = instance.getGson(createCryptoJSON);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the LGRP Flow");
            }

            // Positional layout: 0 qiId, 1 kpart1, 2 kpart3, 3 expo, 4 mod, 5 vval. Fewer than
            // six entries throws before the null check.
            String qiId = temOutputArray.get(0);
            String kpart1 = temOutputArray.get(1);
            String kpart3 = temOutputArray.get(2);
            String expo = temOutputArray.get(3);
            String mod = temOutputArray.get(4);
            String vval = temOutputArray.get(5);

            // All six parts are required, and a null in any of them rejects the call before the
            // Encrypto singleton is changed.
            if (null == kpart1 || null == qiId ||
                    null == mod || null == expo ||
                    null == kpart3 || null == vval) {
                throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the LGRP Flow");
            }

            crypto = Encrypto.getInstance();
            crypto.setCrypto(qiId, kpart1, kpart3, expo, mod, vval);
            User.getInstance().bindCrypto(crypto);
        } else {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the LGRP Flow");
        }


        // Crypto is stored before this check and metadata before the groupname check, so a call
        // rejected later has still replaced both.
        String metaData = (String) inputParams.get("metaData");
        if (null != metaData) {
            Metadata.getInstance().setMetaDataInfo(metaData);
        } else {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the LGRP Flow");
        }

        // ユーザー入力
        String groupName = (String) inputParams.get("groupname");
        // Only groupname is required. targetQiid may be absent and is then stored as null, and
        // processM2 adds no contacts.
        if (null != groupName) {
            Session session = Session.getInstance();
            session.setGroupName(groupName);

            List<String> targetQiidList = (List<String>) inputParams.get("targetQiid");
            session.setTargetQiid(targetQiidList);
        } else {
            throw new ProtocolHandlerException("User-provided groupName must be present at the start of the LGRP Flow");
        }

        // The step-0 message uses the qiId bound above, a fresh timestamp and the START_STEP
        // state.
        String lGroupQiid = User.getInstance().getCrypto().getQiId();
        NewMessage newMessage = new NewMessage(lGroupQiid, "LGRP", 0, createTimestamp());

        return new ProtocolMessage("LGRP", newMessage, State.START_STEP);
    }

    @Override
    public IProtocolMessage postHandle(NewMessage message) {

        // Returns END_FLOW for any message passed.
        return new ProtocolMessage("LGRP", State.END_FLOW);
    }

    @Override
    public IProtocolMessage handle(NewMessage message) {
        IProtocolMessage response;
        String qiid = message.getQiid();
        int step = message.getStep();

        try {
            logger.info(String.format("LeaveGroup message received :: %s", message.getJson()));

            // Only incoming steps 0, 2 and 4 are valid. Any other step returns ERLG4001 directly
            // and skips the state logging below.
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
                    return ProtocolError.getErrorMessage(qiid, ErrorCode.ERLG4001, "ERLG4001- Invalid Step - Action: " + action + " Step: " + step);
            }
        } catch (Exception e) {
            // Each processM method catches its own exceptions, so this catch is reached by
            // failures outside them, such as message.getJson().
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERLG4002, e);
        }

        State state = response.getState();

        if (state == State.END_STEP) {
            logger.info(String.format("%s - LeaveGroup sending...", qiid));
        } else if (state == State.LAST_STEP) {
            logger.info(String.format("%s - LeaveGroup completed :: Perform additional steps upon protocol completion...", qiid));
        } else if (state == State.END_STAGE || state == State.END_FLOW) {
            logger.info(String.format("%s - LeaveGroup completed", qiid));
        } else if (state == State.ERROR) {
            logger.info(String.format("%s - LeaveGroup completed with error", qiid));
        }

        return response;
    }

    private IProtocolMessage processM0(NewMessage message) {
        try {
            logger.info(String.format("%s - Generating M1", message.getQiid()));

            // Step 1 keeps the incoming qiid and timestamp and carries an empty LeaveGroupMessage,
            // without the UUID that step 3 passes.
            NewMessage newMessage = new NewMessage(message.getQiid(), "LGRP", 1, message.getTimestamp());
            LeaveGroupMessage payload = new LeaveGroupMessage();
            newMessage.setData(payload);
            newMessage.setMetadata(getMessageMetaData(true));

            return new ProtocolMessage("LGRP", newMessage, State.END_STEP);
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERLG4003, e);
        }
    }

    private IProtocolMessage processM2(NewMessage message) {
        try {
            logger.info(String.format("%s - Processing M2", message.getQiid()));

            // These values come from preHandle. After a processM4 has cleared the Session,
            // groupName is null and getBytes throws, which returns ERLG4004.
            Encrypto crypto = User.getInstance().getCrypto();
            Session session = Session.getInstance();
            String groupName = session.getGroupName();
            List<String> targetQiidList = session.getTargetQiid();


            LeaveGroupMessage createPayload = LeaveGroupMessage.decodeData(message);
            String xorChallenge = createPayload.getXorChallenge();

            // The incoming challenge is combined with vval at width 32 to give sval, which seeds
            // LGenerator together with expo and mod.
            String sval = Data.XORb16(xorChallenge, crypto.getVval(), 32);
            LGenerator lgen = new LGenerator(sval, crypto.getExpo(), crypto.getMod());

            // The pad length follows the UTF-8 byte count rather than the character count: "café"
            // is 5 bytes, so getL(5) is requested. The generated string is then itself taken as
            // UTF-8 bytes for the XOR.
            byte[] groupNameBytes = groupName.getBytes("UTF-8");
            byte[] nLuid = lgen.getL(groupNameBytes.length).getBytes("UTF-8");

            byte[] result = Data.XORBytes(groupNameBytes, nLuid);
            // Base64.DEFAULT wraps output at 76 characters and ends it with a newline, so
            // xorGroupName carries line breaks.
            String xorGroupName = Base64.encodeToString(result, Base64.DEFAULT);


            LeaveGroupMessage payload = new LeaveGroupMessage();
            payload.setXorGroupName(xorGroupName);
            // A null target list adds no contacts. An empty list does the same.
            if (targetQiidList != null) {
                for (String target : targetQiidList) {
                    GroupContacts contact = new GroupContacts(null, target);
                    payload.addContact(contact);
                }
            }

            // Step 3 echoes the incoming UUID as well as the qiid and timestamp.
            NewMessage newMessage = new NewMessage(message.getQiid(), "LGRP", 3, message.getTimestamp(), message.getUUID());
            newMessage.setData(payload);
            newMessage.setMetadata(getMessageMetaData(true));

            return new ProtocolMessage("LGRP", newMessage, State.END_STEP);
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERLG4004, e);
        }
    }

    private IProtocolMessage processM4(NewMessage message) {
        try {
            String qiid = message.getQiid();
            logger.info(String.format("%s - Processing M4", qiid));

            LeaveGroupMessage payload = LeaveGroupMessage.decodeData(message);
            // The result is published under the key "result" as decoded, with no check on its
            // value.
            setOutputParam("result", payload.getResult());

            return new ProtocolMessage("LGRP", State.END_FLOW);
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERLG4005, e);
        } finally {
            // This runs on success and on error alike, so a new LGRP flow has to start again from
            // preHandle.
            clearSessionData();
        }
    }

    /**
     * Resets only the group name and target list in the Session, while the Encrypto and Metadata
     * singletons keep their values.
     */
    private void clearSessionData() {
        Session session = Session.getInstance();
        session.setGroupName(null);
        session.setTargetQiid(null);
    }
}
