/*
 * Drives the client side of the GAUT exchange that obtains a group auth code. preHandle checks
 * crypto data, metadata, group name and the invalidate-old-code flag, stores them in shared
 * singletons, and returns a step-0 start message. handle routes step 0 to an empty M1. It routes
 * step 2 to processM2, which recovers the challenge, masks the group name with an L value and
 * saves that LGenerator in Session. It routes step 4 to processM4, which unmasks the returned auth
 * code with the saved LGenerator and publishes it as the groupauthcode output. The saved
 * LGenerator links steps 2 and 4, so step 4 fails unless step 2 ran first in the same session.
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
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.protocolmessages.groups.GenGroupAuthMessage;
import com.quarelio.android.base.xmpp.smack.models.Session;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

/**
 * FSM used for GAUT - Group Auth Code Generation Flow
 *
 */
public class GenGroupAuthProtocolHandler extends BaseProtocolHandler {

    /**
     * Initializes class using specified message
     *
     * @param qiid QI instance identifier
     */
    public GenGroupAuthProtocolHandler(String qiid) {
        super(qiid);
    }

    // region IProtocolHandler Implementation

    @Override
    public IProtocolMessage preHandle(NewMessage message, Map<String, Object> data) throws ProtocolHandlerException {
        String createCrypto = (String) data.get("createCrypto");
        if (createCrypto == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the GAUT Flow");
        } else {
            logger.info("Taking crypto data");
            ArrayList<String> gsonStrings = null;
            Utils utils = new Utils();
            try {
                gsonStrings =  utils.getGson(createCrypto);

            } catch (JSONException e) {
                // Unlike ENCR, the JSON failure is printed before being rethrown as the generic
                // missing-data exception.
                e.printStackTrace();
                throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the GAUT Flow");
            }
            // The parsed list is positional: 0 QiId, 1 Kpart1, 2 Kpart3, 3 Expo, 4 Mod, 5 Vval.
            String qiId = gsonStrings.get(0);
            String kpart1 = gsonStrings.get(1);
            String kpart3 = gsonStrings.get(2);
            String expo = gsonStrings.get(3);
            String mod = gsonStrings.get(4);
            String vval = gsonStrings.get(5);

            // Only null entries are rejected; a list shorter than six has already thrown
            // IndexOutOfBoundsException on the gets above.
            if (kpart1 == null || qiId == null || expo == null || mod == null ||
                    vval == null || kpart3 == null) {
                throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the GAUT Flow");
            }
            Encrypto crypto = Encrypto.getInstance();
            crypto.setCrypto(qiId, kpart1, kpart3, expo, mod, vval);
            User.getInstance().bindCrypto(crypto);
        }
        String metaData = (String) data.get("metaData");
        if (metaData == null) {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the GAUT Flow");
        } else {
            Metadata meta = Metadata.getInstance();
            meta.setMetaDataInfo(metaData);
        }

        // Both groupname and invalidateoldcode are required. Because of the casts, a value of
        // another type, such as a Long or a String flag, throws ClassCastException instead of
        // ProtocolHandlerException.
        String groupname = (String) data.get("groupname");
        if (groupname == null) {
            throw new ProtocolHandlerException("User-provided groupName must be present at the start of the GAUT Flow");
        } else {
            Session.getInstance().setGroupName(groupname);
        }

        Integer invalidateoldcode = (Integer) data.get("invalidateoldcode");
        if (invalidateoldcode == null) {
            throw new ProtocolHandlerException("User-provided invalidateOldCode must be present at the start of the GAUT Flow");
        } else {
            Session.getInstance().setInvalidateOldCode(invalidateoldcode);
        }

        // As in ENCR, the flow's qiid is entry 0 of the parsed crypto list.
        String qiid = User.getInstance().getCrypto().getQiId();

        IProtocolMessage startProtocol = new ProtocolMessage(
                "GAUT",
                new NewMessage(qiid, "GAUT", 0, createTimestamp()),
                State.START_STEP);

        return startProtocol;
    }

    @Override
    public IProtocolMessage postHandle(NewMessage message) {

        // postHandle ignores its message and always reports END_FLOW for GAUT.
        IProtocolMessage endProtocol = new ProtocolMessage(
                "GAUT",
                State.END_FLOW);

        return endProtocol;
    }

    @Override
    public IProtocolMessage handle(NewMessage message) {
        // Start
        String qiid = message.getQiid();

        // Handle protocol flow
        IProtocolMessage response;

        try {

            logger.info(String.format("GenGroupAuth message received :: %s", message.getJson()));

            // Steps 0, 2 and 4 are routed to the helpers; any other step returns ERGA4001 at once
            // and skips the status logging.
            switch (message.getStep()) {
                // region Step M0

                case 0: {

                    response = this.processM0(message);
                }
                break;

                // endregion

                // region Step M2

                case 2: {

                    response = this.processM2(message);

                }
                break;
                // endregion

                // region Step M4

                case 4: {

                    response = this.processM4(message);

                }
                break;
                // endregion

                // region Unknown Step

                default: {
                    String errorMessage = String.format("ERGA4001- Invalid Step - Action: %s Step: %s", action, message.getStep());
                    return ProtocolError.getErrorMessage(qiid, ErrorCode.ERGA4001, errorMessage);
                }
                // endregion

            }
        } catch (Exception e) {
            // Failures from getJson, getStep or a helper become ERGA4002 and also skip the status
            // logging.
            return ProtocolError.getErrorMessage(message.getQiid(),ErrorCode.ERGA4002,e);
        }

        // Output Message Status
        State responseState = response.getState();

        // Logging only; the response is returned as is, and states not listed are not logged.
        if (responseState == State.END_STEP) {
            logger.info(String.format("%s - GenGroupAuth sending...", qiid));
        } else if (responseState == State.LAST_STEP) {
            logger.info(String.format("%s - GenGroupAuth completed :: Perform additional steps upon protocol completion...", qiid));
        } else if (responseState == State.END_STAGE || responseState == State.END_FLOW) {
            logger.info(String.format("%s - GenGroupAuth completed", qiid));
        } else if (responseState == State.ERROR) {
            logger.info(String.format("%s - GenGroupAuth completed with error", qiid));
        }

        return response;
    }

    // endregion

    // region Private Helpers

    private IProtocolMessage processM0(NewMessage message) {
        // Generate QI M1 Message
        try {

            logger.info(String.format("%s - Generating M1", message.getQiid()));
            // Create M1 Message
            NewMessage outputMessage = new NewMessage(
                    message.getQiid(),
                    "GAUT",
                    1,
                    message.getTimestamp());
            // M1 carries an empty payload with the incoming timestamp and touches no session
            // state.
            GenGroupAuthMessage data = new GenGroupAuthMessage();

            outputMessage.setData(data);
            outputMessage.setMetadata(getMessageMetaData(true));

            // Send response - Next Step
            return new ProtocolMessage("GAUT", outputMessage, State.END_STEP);

        } catch (Exception e) {
            // This error form carries no qiid, unlike the errors from the other helpers.
            return ProtocolError.getErrorMessage(ErrorCode.ERGA4003, e);
        }
    }

    private IProtocolMessage processM2(NewMessage message) {
        try {

            logger.info(String.format("%s - Processing M2", message.getQiid()));

            // Load User Encrypto
            Encrypto crypto = User.getInstance().getCrypto();
            // Retrieve GenGroupAuth message data
            String groupName =  Session.getInstance().getGroupName();
            // Both values come from preHandle; a null groupName, for example after
            // clearSessionData, throws NullPointerException at getBytes and is reported as
            // ERGA4004.
            Integer invalidateOldCode =  Session.getInstance().getInvalidateOldCode();

            GenGroupAuthMessage messageData = GenGroupAuthMessage.decodeData(message);
            String Xcq = messageData.getXorChallenge();

            // The challenge width here is 32, where ENCR uses 16.
            String challenge = Data.XORb16(Xcq, crypto.getVval(), 32);
            LGenerator lValue = new LGenerator(challenge, crypto.getExpo(), crypto.getMod());

            // mask group name
            byte[] groupNameInBytes = groupName.getBytes("UTF-8");

            // The mask length follows the group name's UTF-8 byte count, so a 5-byte name asks
            // getL(5); the mask string is UTF-8 encoded as well, so its byte length is 5 only if
            // getL returns single-byte characters.
            byte[] lvalMask = lValue.getL(groupNameInBytes.length).getBytes("UTF-8");
            byte[] xorGroupNameInBytes =  Data.XORBytes(groupNameInBytes, lvalMask);
            // Base64.DEFAULT wraps long output into lines and ends it with a newline.
            String xorGroupName = Base64.encodeToString(xorGroupNameInBytes, Base64.DEFAULT);


            // save lvalue
            Session.getInstance().setLG(lValue);

            // Create GenGroupAuth M3 Message
            GenGroupAuthMessage messageDataToNew = new GenGroupAuthMessage();
            // The LGenerator saved in Session above is what processM4 uses to rebuild the mask for
            // the auth code.
            messageDataToNew.setXorGroupName(xorGroupName);
            messageDataToNew.setInvalidateOldCode(invalidateOldCode);

            // M3 keeps the incoming timestamp and UUID.
            NewMessage outputMessage = new NewMessage(
                    message.getQiid(),
                    "GAUT",
                    3,
                    message.getTimestamp(),
                    message.getUUID());

            outputMessage.setData(messageDataToNew);
            outputMessage.setMetadata(getMessageMetaData(true));

            // Send response - Next Step
            return new ProtocolMessage("GAUT", outputMessage, State.END_STEP);

        } catch (Exception e) {
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERGA4004, e);
        }
    }

    private IProtocolMessage processM4(NewMessage message) {
        try {
            String qiid = message.getQiid();
            logger.info(String.format("%s - Processing M4", qiid));


            // Retrieve GenGroupAuth Message Step M4
            GenGroupAuthMessage messageData = GenGroupAuthMessage.decodeData(message);
            // get authCode
            String xorAuthCodeInString = messageData.getXorAuthCode();

            // The code is Base64 decoded, and its byte length sets the mask size taken from the
            // LGenerator saved in step 2; without step 2, getLG is null and the
            // NullPointerException becomes ERGA4005.
            byte[] xorAuthCode = Base64.decode(xorAuthCodeInString, Base64.DEFAULT);

            byte[] lMask = Session.getInstance().getLG().getL(xorAuthCode.length).getBytes("UTF-8");
            byte[] authCodeInBytes = Data.XORBytes(xorAuthCode, lMask);

            // The bytes are read back as UTF-8 text and set as the groupauthcode output param; the
            // flow then ends with END_FLOW and sends no further message.
            String authCode =  new String(authCodeInBytes, "UTF-8");

            // set to output param
            setOutputParam("groupauthcode", authCode);

            // return message
            return new ProtocolMessage("GAUT", State.END_FLOW);

        } catch (Exception e) {
            // The finally block runs after either return value is computed, so group name, flag
            // and LGenerator are always cleared, and a repeated step 4 in the same session fails.
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERGA4005, e);
        } finally {
            // Cleanup Step - This action will be executed regardless of successful execution or if the execution had fault
            this.clearSessionData();
        }
    }

    /**
     * Clear session data
     */
    private void clearSessionData() {
        // clear group info
        Session session = Session.getInstance();
        session.setGroupName(null);
        session.setInvalidateOldCode(null);
        session.setLG(null);
    }
    // endregion

}
