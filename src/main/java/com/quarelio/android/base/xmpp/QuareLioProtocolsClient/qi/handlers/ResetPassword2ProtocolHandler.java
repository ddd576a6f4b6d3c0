/*
 * Runs the RSP2 exchange. preHandle stores the caller's email and metadata in the User and
 * Metadata singletons and emits a step-0 message with an empty qiid. handle answers step 0 by
 * sending the email as step 1; at step 2 it copies the server's result into the output parameter
 * "result" and ends the flow without interpreting it.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Metadata;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.ResetPassword2Message;

import java.util.Map;

public class ResetPassword2ProtocolHandler extends BaseProtocolHandler {

    public ResetPassword2ProtocolHandler(String action) {
        super(action);
    }

    @Override
    public IProtocolMessage preHandle(NewMessage clientMessage, Map<String, Object> userParameters) throws
            ProtocolHandlerException {
        String email = (String) userParameters.get("email");
        if (email == null) {
            throw new ProtocolHandlerException("User-provided email must be present at the start of the RSP2 Flow");
        }
        // The email is stored before the metadata check, so a missing metaData still leaves the
        // new email in User.
        User.getInstance().setEmail(email);

        String metaData = (String) userParameters.get("metaData");
        if (metaData == null) {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the RSP2 Flow");
        }
        Metadata.getInstance().setMetaDataInfo(metaData);

        return new ProtocolMessage("RSP2", new NewMessage("", "RSP2", 0,
                createTimestamp()), State.START_STEP);
    }

    /**
     * Returns END_FLOW without checks, the same state processM2 already returned.
     */
    @Override
    public IProtocolMessage postHandle(NewMessage clientMessage) {
        return new ProtocolMessage("RSP2", State.END_FLOW);
    }

    /**
     * Only steps 0 and 2 are handled. Other steps give ERRP4101, and exceptions outside the
     * processors give ERRP4102. The returned state is only logged, and END_FLOW from processM2
     * matches none of the logged cases.
     */
    @Override
    public IProtocolMessage handle(NewMessage clientMessage) {
        IProtocolMessage response;

        int step = clientMessage.getStep();
        try {
            logger.info(String.format("ResetPassword2 message received :: %s", clientMessage.getJson()));

            switch (step) {
                case 0:
                    response = processM0(clientMessage);
                    break;
                case 2:
                    response = processM2(clientMessage);
                    break;
                default:
                    return ProtocolError.getErrorMessage(ErrorCode.ERRP4101, "ERRP4101- Invalid Step - Action: " + action + " Step: " + step);
            }
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERRP4102, e);
        }

        State responseState = response.getState();

        if (responseState == State.END_STEP) {
            logger.info(String.format("ResetPassword2 sending..."));
        } else if (responseState == State.LAST_STEP) {
            logger.info(String.format("ResetPassword2 completed :: Perform additional steps upon protocol completion..."));
        } else if (responseState == State.END_STAGE) {
            logger.info(String.format("ResetPassword2 completed"));
        } else if (responseState == State.ERROR) {
            logger.info(String.format("ResetPassword2 completed with error"));
        }

        return response;
    }

    /**
     * M1 reuses the incoming message's qiid and timestamp rather than making a new timestamp. The
     * email comes from User as set by preHandle and is not null-checked here.
     */
    private IProtocolMessage processM0(NewMessage clientMessage) {
        IProtocolMessage response;

        try {
            logger.info(String.format("%s - Generating M1", clientMessage.getQiid()));

            String email = User.getInstance().getEmail();

            NewMessage m1 = new NewMessage(clientMessage.getQiid(), "RSP2", 1,
                    clientMessage.getTimestamp());
            ResetPassword2Message rsp2Data = new ResetPassword2Message();
            rsp2Data.setEmail(email);
            m1.setData(rsp2Data);
            m1.setMetadata(getMessageMetaData(true));

            response = new ProtocolMessage("RSP2", m1, State.END_STEP);
        } catch (Exception e) {
            response = ProtocolError.getErrorMessage(ErrorCode.ERRP4103, e);
        }

        return response;
    }

    /**
     * The decoded result is passed on as-is under the output key "result". ERRP4104 covers decode
     * failures and, unlike ERRP4103, carries the qiid.
     */
    private IProtocolMessage processM2(NewMessage clientMessage) {
        IProtocolMessage response;

        try {
            logger.info(String.format("%s - Processing M2", clientMessage.getQiid()));

            ResetPassword2Message resultData = ResetPassword2Message.decodeData(clientMessage);
            String result = resultData.getResult();

            setOutputParam("result", result);

            response = new ProtocolMessage("RSP2", State.END_FLOW);
        } catch (Exception e) {
            response = ProtocolError.getErrorMessage(clientMessage.getQiid(), ErrorCode.ERRP4104, e);
        }

        return response;
    }
}
