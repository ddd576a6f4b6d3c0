/*
 * Runs the client side of the CGRP exchange that creates a group with optional members. preHandle
 * validates the caller's inputs, stores crypto data in the Encrypto and User singletons and group
 * details in the Session singleton, then returns the opening M0. handle answers server steps 0, 2
 * and 4 with M1, M3 and the end of the flow. The LGenerator built in processM2 is kept in Session
 * so processM4 can undo the XOR on the returned auth code. Session fields are cleared once M4 has
 * been processed, whether it succeeded or not.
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
import com.quarelio.android.base.xmpp.smack.models.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONException;

public class CreateGroupProtocolHandler extends BaseProtocolHandler {

    public CreateGroupProtocolHandler(String qiid) {
        super(qiid);
    }

    @Override
    public IProtocolMessage preHandle(NewMessage inputMessage, Map<String, Object> inputParams) throws ProtocolHandlerException {

        // use the crypto param to generate the crypto data
        String crypto = (String) inputParams.get("createCrypto");
        if(crypto == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the CGRP Flow");
        }
        logger.info("Taking crypto data");
        Utils utils = new Utils();
        ArrayList<String> cryptoData = null;
        // The JSON is expected to hold a list whose entries are read by position below: qiId,
        // kpart1, kpart3, expo, mod, vval. A parse failure becomes a ProtocolHandlerException, so
        // the flow never starts.
        try {
            cryptoData = utils.getGson(crypto);
        } catch (JSONException e) {
            throw new ProtocolHandlerException("User-provided crypto data is not valid at the start of the CGRP Flow");
        }
        String qiId = cryptoData.get(0);
        String kpart1 = cryptoData.get(1);
        String kpart3 = cryptoData.get(2);
        String expo = cryptoData.get(3);
        String mod = cryptoData.get(4);
        String vval = cryptoData.get(5);
        if(kpart1 == null || qiId == null || mod == null || expo == null || vval == null || kpart3 == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the CGRP Flow");
        }
        // set up the new encrypto doc object, as well as binding it to the User object
        Encrypto encryptoModel = Encrypto.getInstance();
        // The same Encrypto instance is bound to User, and processM2 reads expo, mod and vval back
        // from there.
        encryptoModel.setCrypto(qiId, kpart1, kpart3, expo, mod, vval);
        User.getInstance().bindCrypto(encryptoModel);

        // get the metadata input
        String metadataValue = (String) inputParams.get("metaData");
        if(metadataValue == null) {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the CGRP Flow");
        }
        Metadata.getInstance().setMetaDataInfo(metadataValue);

        // get the group name
        String groupName = (String) inputParams.get("groupname");
        if(groupName == null) {
            throw new ProtocolHandlerException("User-provided groupName must be present at the start of the CGRP Flow");
        }
        Session.getInstance().setGroupName(groupName);

        // get decline ownership
        Integer declineOwnership = (Integer) inputParams.get("declineownership");
        if(declineOwnership == null) {
            throw new ProtocolHandlerException("User-provided declineOwnership must be present at the start of the CGRP Flow");
        }
        // declineownership is cast to Integer, so the caller must supply a boxed int. It is copied
        // unchanged into the M3 data.
        Session.getInstance().setDeclineOwnership(declineOwnership);

        // get the list of target qiid
        List<String>targetQiid = (List<String>) inputParams.get("targetQiid");
        // targetQiid is optional. When it is null, M3 carries no contacts.
        Session.getInstance().setTargetQiid(targetQiid);

        // get the list of group ownership
        List<Integer>groupOwnership = (List<Integer>) inputParams.get("groupownership");
        // When both lists are present, they must have equal length, because processM2 pairs them
        // by index. For example, targets [a, b] with ownership [1] is rejected here. A null
        // ownership list is allowed and later defaults each member's ownership to 0.
        if(targetQiid != null && groupOwnership != null && groupOwnership.size() != targetQiid.size()) {
            throw new ProtocolHandlerException("The number of ownership specified does not match the number of targetQiid");
        }
        Session.getInstance().setGroupOwnership(groupOwnership);

        // generate a new M0 message to initiate the CGRP flow, and return a ProtocolMessage with it
        String qiIDStr = User.getInstance().getCrypto().getQiId();
        // Step 0 starts the exchange. The server then sends even steps and this client answers
        // with odd ones.
        NewMessage newMessage = new NewMessage(qiIDStr, "CGRP", 0, createTimestamp());
        IProtocolMessage m0Message = new ProtocolMessage("CGRP", newMessage, State.START_STEP);
        return m0Message;
    }

    @Override
    public IProtocolMessage postHandle(NewMessage incomingMessage) {
        return new ProtocolMessage("CGRP", State.END_FLOW);
    }

    @Override
    public IProtocolMessage handle(NewMessage incomingMessage) {
        String qiid = incomingMessage.getQiid();
        IProtocolMessage outputMessage;
        int step = incomingMessage.getStep();
        try {
            logger.info(String.format("CreateGroup message received :: %s", incomingMessage.getJson()));
            // Only even step numbers arrive from the server. Any other step returns an ERCG4001
            // error without touching Session state.
            switch(step) {
                case 0:
                    outputMessage = processM0(incomingMessage);
                    break;
                case 2:
                    outputMessage = processM2(incomingMessage);
                    break;
                case 4:
                    outputMessage = processM4(incomingMessage);
                    break;
                default:
                    return ProtocolError.getErrorMessage(qiid, ErrorCode.ERCG4001, "ERCG4001- Invalid Step - Action: " + action + " Step: " + step);
            }
        } catch (Exception e) {
            // An exception thrown while dispatching becomes an ERCG4002 error message instead of
            // propagating. The process methods also catch their own exceptions and return
            // step-specific codes.
            return ProtocolError.getErrorMessage(incomingMessage.getQiid(), ErrorCode.ERCG4002, e);
        }
        State outputMessageState = outputMessage.getState();
        if(outputMessageState == State.END_STEP) {
            logger.info(String.format("%s - CreateGroup sending...", qiid));
        } else if(outputMessageState == State.LAST_STEP) {
            logger.info(String.format("%s - CreateGroup completed :: Perform additional steps upon protocol completion...", qiid));
        } else if(outputMessageState == State.END_STAGE || outputMessageState == State.END_FLOW) {
            logger.info(String.format("%s - CreateGroup completed", qiid));
        } else if(outputMessageState == State.ERROR) {
            logger.info(String.format("%s - CreateGroup completed with error", qiid));
        }
        return outputMessage;
    }

    private IProtocolMessage processM0(NewMessage M0) {
        try {
            logger.info(String.format("%s - Generating M1", M0.getQiid()));
            // M1 reuses M0's timestamp and carries an empty CreateGroupMessage body. Its END_STEP
            // state marks it as a reply to be sent.
            NewMessage M1 = new NewMessage(M0.getQiid(), "CGRP", 1, M0.getTimestamp());
            M1.setData(new CreateGroupMessage());
            M1.setMetadata(getMessageMetaData(true));
            IProtocolMessage response = new ProtocolMessage("CGRP", M1, State.END_STEP);
            return response;
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERCG4003, e);
        }
    }

    private IProtocolMessage processM2(NewMessage M2) {
        try {
            logger.info(String.format("%s - Processing M2", M2.getQiid()));

            // get the session data we need to use
            Encrypto encryptoModel = User.getInstance().getCrypto();
            String groupName = Session.getInstance().getGroupName();
            Integer declineOwnership = Session.getInstance().getDeclineOwnership();
            List<String> targets = Session.getInstance().getTargetQiid();
            List<Integer> groupOwnership = Session.getInstance().getGroupOwnership();

            // process the received M2 data and generate challenge
            CreateGroupMessage messageData = CreateGroupMessage.decodeData(M2);
            // The server's XOR'd challenge is first unmasked with vval, using a length argument of
            // 32. The result then seeds the LGenerator together with expo and mod.
            String xorChallenge = Data.XORb16(messageData.getXorChallenge(), encryptoModel.getVval(), 32);
            LGenerator generator = new LGenerator(xorChallenge, encryptoModel.getExpo(), encryptoModel.getMod());
            // The reply challenge is the unmasked challenge XOR'd with the generator's L output
            // for the same length, so the server can check that the client derived the same L.
            String xoredChallenge = Data.XORb16(xorChallenge, generator.getL(32), 32);

            // xor with challenge
            byte[] groupNameBytes = groupName.getBytes("UTF-8");
            // The mask is requested with the group name's UTF-8 byte length, so a multi-byte name
            // such as "Café" (5 bytes) gets a 5-unit L. It is then XOR'd byte by byte before
            // Base64 encoding.
            byte[] xoredGroupName = Data.XORBytes(groupNameBytes, generator.getL(groupNameBytes.length).getBytes("UTF-8"));
            // encode the xored group name as a base64 String
            String xoredGroupNameBase64 = Base64.encodeToString(xoredGroupName, Base64.DEFAULT);

            // save the generator into session data for later use
            Session.getInstance().setLG(generator);

            // build the data for M3
            CreateGroupMessage M3data = new CreateGroupMessage();
            M3data.setXorChallenge(xoredChallenge);
            M3data.setXorGroupName(xoredGroupNameBase64);
            M3data.setDeclineOwnership(declineOwnership);
            // add target list
            int size = 0;
            if(targets != null) {
                size = targets.size();
                // The loop is driven by targets, and indices into groupOwnership are in range
                // because preHandle checked the sizes match. With targets [a, b] and no ownership
                // list, two contacts are added, each with ownership 0.
                for (int i = 0; i < size; i++) {
                    String target = targets.get(i);
                    Integer ownership = 0;
                    if (groupOwnership != null) {
                        ownership = groupOwnership.get(i);
                    }
                    M3data.addContact(new GroupContacts(null, target, null, ownership));
                }
            }

            // build the full M3 ProtocolMessage
            NewMessage M3 = new NewMessage(M2.getQiid(), "CGRP", 3, M2.getTimestamp(), M2.getUUID());
            M3.setData(M3data);
            M3.setMetadata(getMessageMetaData(true));
            IProtocolMessage message = new ProtocolMessage("CGRP", M3, State.END_STEP);


            return message;
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(M2.getQiid(), ErrorCode.ERCG4004, e);
        }
    }

    private IProtocolMessage processM4(NewMessage M4) {
        try {
            String qiid = M4.getQiid();
            logger.info(String.format("%s - Processing M4", qiid));

            // get the returned data from the server
            CreateGroupMessage messageData = CreateGroupMessage.decodeData(M4);

            // get the XOR'd group auth code, convert it out of its base64 form into bytes, and decrypt it
            String xoredGroupAuthCode = messageData.getXorAuthCode();
            // The auth code arrives Base64-encoded and XOR-masked. The mask is regenerated from
            // the stored generator at the decoded byte length, XOR'd off, and the result read as
            // UTF-8.
            byte[] xoredGroupAuthCodeBytes = Base64.decode(xoredGroupAuthCode, Base64.DEFAULT);
            byte[] groupAuthCodeBytes = Data.XORBytes(xoredGroupAuthCodeBytes, Session.getInstance().getLG().getL(xoredGroupAuthCodeBytes.length).getBytes("UTF-8"));
            String groupAuthCode = new String(groupAuthCodeBytes, "UTF-8");
            setOutputParam("groupauthcode", groupAuthCode);

            // get the results and generate output params for them
            List<GroupContacts> results = messageData.getResults();
            if(results != null) {
                // Each contact's result string is passed out in contact order under "result". The
                // tally below is only logged.
                List<String> output = results.stream().map(GroupContacts::getResult).collect(Collectors.toList());
                setOutputParam("result", output);
                Predicate<String> predicate = s -> s.equalsIgnoreCase("success");
                // Matching is case-insensitive. For example, results ["success", "FAILED",
                // "Success"] give 2 successes and 1 error.
                long success = output.stream().filter(predicate).count();
                long error = output.size() - success;
                logger.info(String.format("Number of success: %d, Number of error: %d", success, error));
            }

            // End the flow
            return new ProtocolMessage("CGRP", State.END_FLOW);
        } catch (Exception e) {
            // Errors here use ERCG4005, and the finally block still clears Session.
            return ProtocolError.getErrorMessage(M4.getQiid(), ErrorCode.ERCG4005, e);
        } finally {
            // remove any data bound to the Session
            clearSessionData();
        }
    }

    /**
     * Clear all Session level data, as the CGRP flow has finished.
     */
    private void clearSessionData() {
        // Only the group fields and the generator are reset. The Encrypto and Metadata singletons
        // set in preHandle are left as they are.
        Session session = Session.getInstance();
        session.setGroupName(null);
        session.setDeclineOwnership(null);
        session.setTargetQiid(null);
        session.setGroupOwnership(null);
        session.setLG(null);
    }
}
