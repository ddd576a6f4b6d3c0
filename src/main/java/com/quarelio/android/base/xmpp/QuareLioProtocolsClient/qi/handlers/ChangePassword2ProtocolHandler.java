/*
 * Carries out the client side of the CHP2 password change with a reset code. preHandle checks the
 * email, reset code, new password and device metadata, stores them in the User, Session and
 * Metadata singletons, and returns a step-0 message so the base loop calls handle at once. handle
 * answers even steps. Step 0 sends the email with a hash of the reset code. Step 2 decrypts four
 * server values with the reset code and re-encrypts them under the new password hash. Step 4
 * stores the server's result as the "result" output. Steps 0 and 2 end with END_STEP, handing the
 * outgoing message to the caller; step 4 ends the flow.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import android.util.Base64;

import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Metadata;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.protocolmessages.ChangePassword2Message;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.Session;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class ChangePassword2ProtocolHandler extends BaseProtocolHandler {

    public ChangePassword2ProtocolHandler(String action) {
        super(action);
    }

    @Override
    public IProtocolMessage preHandle(NewMessage message, Map<String, Object> inputs)
            throws ProtocolHandlerException {
        // inputs must not be null; a null map throws NullPointerException, which handleMessage
        // wraps. Each value is cast to String, so a non-string value throws ClassCastException.
        String email = (String) inputs.get("email");
        if (email == null) {
            throw new ProtocolHandlerException(
                    "User-provided email must be present at the start of the CHP2 Flow");
        }

        // Stored before the remaining checks, so it stays set even when a later input is missing.
        User.getInstance().setEmail(email);

        String resetCode = (String) inputs.get("resetcode");
        String newPasswd = (String) inputs.get("passwordNew");

        if ((resetCode == null) || (newPasswd == null)) {
            throw new ProtocolHandlerException(
                    "User-provided reset code and new password must be present at the start of the CHP2 Flow");
        }

        // These Session values are read back in processM0 and processM2, which run in later
        // handleMessage calls. The checked exceptions from setNewpassHash are reported as
        // ProtocolHandlerException.
        try {
            Session.getInstance().setResetCode(resetCode);
            Session.getInstance().setNewpassHash(newPasswd);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new ProtocolHandlerException(String.format(
                    "An error has occurred generating the password hash: %s", e.toString()));
        }

        String metaData = (String) inputs.get("metaData");

        if (metaData == null) {
            throw new ProtocolHandlerException(
                    "User-provided meta data must be present at the start of the CHP2 Flow");
        }

        // Must be stored before any step builds message metadata, because getMessageMetaData
        // parses it.
        Metadata.getInstance().setMetaDataInfo(metaData);


        // Seed message with empty qiid, step 0 and a random eight-digit timestamp. START_STEP
        // makes the base loop pass it straight to handle, which builds M1.
        return new ProtocolMessage("CHP2", new NewMessage("", "CHP2", 0, createTimestamp()),
                State.START_STEP);
    }


    @Override
    public IProtocolMessage postHandle(NewMessage message) {
        // The base loop calls this only for a LAST_STEP message. It ends the flow with no outgoing
        // message.
        return new ProtocolMessage("CHP2", State.END_FLOW);
    }

    @Override
    public IProtocolMessage handle(NewMessage message) {
        int msgStep = message.getStep();
        IProtocolMessage response;

        try {
            logger.info(String.format("ChangePassword2 message received :: %s",
                    message.getJson()));

            // Steps 0, 2 and 4 are answered with steps 1, 3 and 5 respectively, or an END_FLOW for
            // step 4. Any other step returns an ERCP4101 error message instead of throwing.
            switch (msgStep) {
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
                    return ProtocolError.getErrorMessage(ErrorCode.ERCP4101,
                            "ERCP4101- Invalid Step - Action: " + action + " Step: " + msgStep);
            }
        } catch (Exception e) {
            // Exceptions escaping a step method become ERCP4102. Each step method also catches its
            // own failures with its own code: 4103, 4104 or 4105.
            return ProtocolError.getErrorMessage(ErrorCode.ERCP4102, e);
        }

        // Logging only. The END_FLOW returned by step 4 matches none of these branches.
        State state = response.getState();
        if (state == State.END_STEP) {
            logger.info(String.format(
                    "ChangePassword2 sending..."));
        } else if (state == State.LAST_STEP) {
            logger.info("ChangePassword2 completed :: Perform additional steps upon protocol completion...");
        } else if (state == State.END_STAGE) {
            logger.info("ChangePassword2 completed");
        } else if (state == State.ERROR) {
            logger.info("ChangePassword2 completed with error");
        }

        return response;
    }

    private IProtocolMessage processM0(NewMessage msg) {
        try {
            logger.info(String.format("%s - Generating M1", msg.getQiid()));

            String email = User.getInstance().getEmail();
            // The server receives only the base-16 SHA1 digest of the reset code, not the code
            // itself.
            String hashCode = SHA1.hash_output_b16(Session.getInstance().getResetCode());

            // Initialize the message
            NewMessage outMsg = new NewMessage(msg.getQiid(), "CHP2", 1, msg.getTimestamp());

            ChangePassword2Message data = new ChangePassword2Message();

            data.setEmail(email);
            data.setHashCode(hashCode);

            outMsg.setData(data);
            // M1 is the only outgoing message in this flow that carries metadata, and it uses the
            // detailed form.
            outMsg.setMetadata(getMessageMetaData(true));

            return new ProtocolMessage("CHP2", outMsg, State.END_STEP);

        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERCP4103, e);
        }
    }

    private IProtocolMessage processM2(NewMessage msg) {
        try {
            logger.info(String.format("%s - Processing M2", msg.getQiid()));

            // Both values must already have been stored by preHandle.
            String resetCode = Session.getInstance().getResetCode();
            String newpassHash = Session.getInstance().getNewpassHash();
            ChangePassword2Message data = ChangePassword2Message.decodeData(msg);

            // Each of the four server fields is Base64-decoded, then decrypted with the reset code
            // as key. The same AesUtil instance serves all four.
            AesUtil aesUtil1 = new AesUtil(false, resetCode);

            byte[] ckPart1 = Base64.decode(data.getCkPart1(), Base64.DEFAULT);
            ByteArrayInputStream ckPart1In = new ByteArrayInputStream(ckPart1);
            ByteArrayOutputStream ckPart1Out = new ByteArrayOutputStream();

            aesUtil1.decrypt(ckPart1In, ckPart1Out);
            ckPart1 = ckPart1Out.toByteArray();


            byte[] ckPart3 = Base64.decode(data.getCkPart3(), Base64.DEFAULT);
            ByteArrayInputStream ckPart3In = new ByteArrayInputStream(ckPart3);
            ByteArrayOutputStream ckPart3Out = new ByteArrayOutputStream();

            aesUtil1.decrypt(ckPart3In, ckPart3Out);
            ckPart3 = ckPart3Out.toByteArray();

            byte[] cExpo = Base64.decode(data.getcExpo(), Base64.DEFAULT);
            ByteArrayInputStream cExpoIn = new ByteArrayInputStream(cExpo);
            ByteArrayOutputStream cExpoOut = new ByteArrayOutputStream();

            aesUtil1.decrypt(cExpoIn, cExpoOut);
            cExpo = cExpoOut.toByteArray();

            byte[] cpChallenge = Base64.decode(data.getCpChallenge(), Base64.DEFAULT);
            ByteArrayInputStream cpChallengeIn = new ByteArrayInputStream(cpChallenge);
            ByteArrayOutputStream cpChallengeOut = new ByteArrayOutputStream();

            aesUtil1.decrypt(cpChallengeIn, cpChallengeOut);
            cpChallenge = cpChallengeOut.toByteArray();

            // Re-encrypts the four decrypted values in the same order under the new password hash
            // and Base64-encodes each. Android's Base64.DEFAULT inserts line breaks into long
            // output.
            AesUtil aesUtil2 = new AesUtil(false, newpassHash);
            ByteArrayInputStream ciphertextIn = new ByteArrayInputStream(ckPart1);
            ByteArrayOutputStream ciphertextOut = new ByteArrayOutputStream();

            aesUtil2.encrypt(ciphertextIn, ciphertextOut);

            String ekPart1 = Base64.encodeToString(ciphertextOut.toByteArray(), Base64.DEFAULT);

            ciphertextIn = new ByteArrayInputStream(ckPart3);
            ciphertextOut = new ByteArrayOutputStream();

            aesUtil2.encrypt(ciphertextIn, ciphertextOut);
            String ekPart3 = Base64.encodeToString(ciphertextOut.toByteArray(), Base64.DEFAULT);

            ciphertextIn = new ByteArrayInputStream(cExpo);
            ciphertextOut = new ByteArrayOutputStream();

            aesUtil2.encrypt(ciphertextIn, ciphertextOut);
            String eExpo = Base64.encodeToString(ciphertextOut.toByteArray(), Base64.DEFAULT);

            ciphertextIn = new ByteArrayInputStream(cpChallenge);
            ciphertextOut = new ByteArrayOutputStream();

            aesUtil2.encrypt(ciphertextIn, ciphertextOut);
            String epChallenge = Base64.encodeToString(ciphertextOut.toByteArray(), Base64.DEFAULT);


            // Hex SHA1 of the reset code followed by the challenge bytes read as text in the
            // platform default charset. For example, code "abc" with challenge "xyz" hashes
            // "abcxyz".
            String hash = SHA1.hash_output_b16(resetCode + new String(cpChallenge));

            ChangePassword2Message cpm = new ChangePassword2Message();

            cpm.setEkPart1(ekPart1);
            cpm.setEkPart3(ekPart3);
            cpm.seteExpo(eExpo);
            cpm.setEpChallenge(epChallenge);
            cpm.setHash(hash);

            // Copies qiid, timestamp and UUID from message 2. Unlike M1, it sets no metadata.
            NewMessage outMsg = new NewMessage(msg.getQiid(), "CHP2", 3,
                    msg.getTimestamp(), msg.getUUID());
            outMsg.setData(cpm);

            return new ProtocolMessage("CHP2", outMsg, State.END_STEP);

        } catch (Exception e) {
            // This error carries the incoming qiid, unlike the errors for steps 0 and 4.
            return ProtocolError.getErrorMessage(msg.getQiid(), ErrorCode.ERCP4104, e);
        }
    }

    private IProtocolMessage processM4(NewMessage msg) {
        try {
            logger.info(String.format("%s - Processing M4", msg.getQiid()));

            ChangePassword2Message data = ChangePassword2Message.decodeData(msg);

            // The server's result string is stored as-is. Because the output map is now non-empty,
            // the base loop attaches it to this END_FLOW response.
            String status = data.getResult();
            setOutputParam("result",status);

            return new ProtocolMessage("CHP2", State.END_FLOW);

        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERCP4105, e);
        }
    }

}
