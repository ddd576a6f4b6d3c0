package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import android.util.Base64;

import com.quarelio.android.base.model.protocol.SHA1;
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
import com.quarelio.android.base.xmpp.protocolmessages.ChangePasswordMessage;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.smack.models.Session;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

/**
 * Handles the logic for the CHPW protocol, which changes the user's password.
 */
public class ChangePasswordProtocolHandler extends BaseProtocolHandler {

    public ChangePasswordProtocolHandler(String qiid) {
        super(qiid);
    }

    /**
     * Pre-handle the start of a CHPW flow: take in the old and new passwords as well as the crypto data for use in the flow.
     * @param inputMessage The input protocol message.
     * @param inputParams A Map of all the type-casted input parameters.
     * @return An IProtocolMessage which will begin the flow.
     * @throws ProtocolHandlerException When the flow cannot continue due to a required input parameter being null or the password hash failing.
     */
    @Override
    public IProtocolMessage preHandle(NewMessage inputMessage, Map<String, Object> inputParams) throws ProtocolHandlerException {
        String oldPassword = (String) inputParams.get("password");
        String newPassword = (String) inputParams.get("passwordNew");
        if(oldPassword == null || newPassword == null) {
            throw new ProtocolHandlerException("User-provided old and new passwords must be present at the start of the CHPW Flow");
        }
        // set the new password related data needed by the protocol
        try {
            Session.getInstance().setPassHash(oldPassword);
            Session.getInstance().setNewpassHash(newPassword);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new ProtocolHandlerException(String.format("An error has occurred generating the password hash: %s", e.toString()));
        }


        // use the crypto param to generate the crypto data
        String crypto = (String) inputParams.get("createCrypto");
        if(crypto == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the CHPW Flow");
        }
        logger.info("Taking crypto data");
        Utils utils = new Utils();
        ArrayList<String> cryptoData = null;
        try {
            cryptoData = utils.getGson(crypto);
        } catch (JSONException e) {
            throw new ProtocolHandlerException(String.format("User-provided crypto data could not be parsed at the start of the CHPW Flow: %s", e.toString()));
        }
        String qiId = cryptoData.get(0);
        String kpart1 = cryptoData.get(1);
        String kpart3 = cryptoData.get(2);
        String expo = cryptoData.get(3);
        String mod = cryptoData.get(4);
        String vval = cryptoData.get(5);
        if(kpart1 == null || qiId == null || mod == null || expo == null || vval == null || kpart3 == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the CHPW Flow");
        }
        // set up the new encrypto doc object, as well as binding it to the User object
        Encrypto encryptoModel = Encrypto.getInstance();
        encryptoModel.setCrypto(qiId, kpart1, kpart3, expo, mod, vval);
        User.getInstance().bindCrypto(encryptoModel);

        // get the metadata input
        String metadataValue = (String) inputParams.get("metaData");
        if(metadataValue == null) {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the CHPW Flow");
        }
        Metadata.getInstance().setMetaDataInfo(metadataValue);

        // generate a new M0 message to initiate the CHPW flow, and return a ProtocolMessage with it
        String qiIDStr = User.getInstance().getCrypto().getQiId();
        NewMessage newMessage = new NewMessage(qiIDStr, "CHPW", 0, createTimestamp());
        IProtocolMessage m0Message = new ProtocolMessage("CHPW", newMessage, State.START_STEP);
        return m0Message;
    }

    /**
     * When the CHPW flow has completed, return an END protocol message.
     * @param incomingMessage The protocol message received.
     * @return An IProtocolMessage marking the end of the flow.
     */
    @Override
    public IProtocolMessage postHandle(NewMessage incomingMessage) {
        return new ProtocolMessage("CHPW", State.END_FLOW);
    }

    /**
     * Take an incoming message in the CHPW flow and process it, returning the output message which will be sent back to the server.
     * @param incomingMessage The protocol message received.
     * @return An IProtocolMessage holding the output message to be returned from the device.
     */
    @Override
    public IProtocolMessage handle(NewMessage incomingMessage) {
        IProtocolMessage outputMessage;
        int step = incomingMessage.getStep();
        try {
            logger.info(String.format("ChangePassword message received :: %s", incomingMessage.getJson()));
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
                    return ProtocolError.getErrorMessage(ErrorCode.ERCP4001, "ERCP4001- Invalid Step - Action: " + action + " Step: " + step);
            }
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERCP4002, e);
        }
        State outputMessageState = outputMessage.getState();
        if(outputMessageState == State.END_STEP) {
            logger.info(String.format("ChangePassword sending..."));
        } else if(outputMessageState == State.LAST_STEP) {
            logger.info("ChangePassword completed :: Perform additional steps upon protocol completion...");
        } else if(outputMessageState == State.END_STAGE) {
            logger.info("ChangePassword completed");
        } else if(outputMessageState == State.ERROR) {
            logger.info("ChangePassword completed with error");
        }
        return outputMessage;
    }

    /**
     * Process and reply to an M0 message.
     * @param M0 The M0 message for the CHPW flow.
     * @return An M1 protocol message for the CHPW flow.
     */
    private IProtocolMessage processM0(NewMessage M0) {
        try {
            logger.info(String.format("%s - Generating M1", M0.getQiid()));
            NewMessage M1 = new NewMessage(M0.getQiid(), "CHPW", 1, M0.getTimestamp());
            M1.setData(new ChangePasswordMessage());
            M1.setMetadata(getMessageMetaData(true));
            IProtocolMessage response = new ProtocolMessage("CHPW", M1, State.END_STEP);
            return response;
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERCP4003, e);
        }
    }

    /**
     * Process and reply to an M2 message.
     * @param M2 The M2 message for the CHPW flow.
     * @return An M3 protocol message for the CHPW flow.
     */
    private IProtocolMessage processM2(NewMessage M2) {
        try {
            logger.info(String.format("%s - Processing M2", M2.getQiid()));

            String passHash = Session.getInstance().getPassHash();
            String newpassHash = Session.getInstance().getNewpassHash();
            Encrypto encryptoModel = User.getInstance().getCrypto();
            ChangePasswordMessage messageData = ChangePasswordMessage.decodeData(M2);

            //Do decryption to obtain challenge and decrypted challenge old
            String xorChallenge = messageData.getChallenge(encryptoModel.getVval());
            logger.info("The challenge generated from the xorChallenge provided by server");

            String ePChallengeold = messageData.getePChallengeold();
            logger.info("ePchallengeold: " + ePChallengeold);

            AesUtil aesUtil = new AesUtil(false,passHash);
            byte[] byteArray = Base64.decode(ePChallengeold, Base64.NO_WRAP);
            ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            aesUtil.decrypt(bais, baos);
            byte[] ePChallengeoldEncrypyed = baos.toByteArray();
            String ePChallengeoldDecrypted = new String(ePChallengeoldEncrypyed, "UTF-8");

            //Do XOR and generate XORRV
            String RV = Data.random_b16(48);
            byte[] hashRV = SHA1.hash_output160(Data.XORb16(encryptoModel.getKpart1(), RV, 48));
            String hashRV_b64 = Base64.encodeToString(hashRV, Base64.DEFAULT);

            LGenerator generator = new LGenerator(xorChallenge, encryptoModel.getExpo(), encryptoModel.getMod());
            String L = generator.getL(32);
            String XorRV = Data.XORb16(L, RV, 48);

            //Do Encryption to obtain all needed for updating Token
            AesUtil aesUtil_new = new AesUtil(false,newpassHash);
            ByteArrayOutputStream partialBaos = new ByteArrayOutputStream();
            aesUtil_new.encrypt(encryptoModel.getKpart1(), partialBaos);
            byte[] partialEncrypted = partialBaos.toByteArray();
            String partialEncryptedKpart1 = Base64.encodeToString(partialEncrypted, Base64.DEFAULT);

            ByteArrayOutputStream partialBaos1 = new ByteArrayOutputStream();
            aesUtil_new.encrypt(encryptoModel.getKpart3(), partialBaos1);
            byte[] partialEncrypted1 = partialBaos1.toByteArray();
            String partialEncryptedKpart3 = Base64.encodeToString(partialEncrypted1, Base64.DEFAULT);

            ByteArrayOutputStream partialBaos2 = new ByteArrayOutputStream();
            aesUtil_new.encrypt(encryptoModel.getExpo(), partialBaos2);
            byte[] partialEncrypted2 = partialBaos2.toByteArray();
            String partialEncryptedExpo = Base64.encodeToString(partialEncrypted2, Base64.DEFAULT);

            // re-encrypt the old challenge with the new password hash
            ByteArrayOutputStream partialNewBaos = new ByteArrayOutputStream();
            aesUtil_new.encrypt(ePChallengeoldDecrypted, partialNewBaos);
            byte[] partialNewEncrypted = partialNewBaos.toByteArray();
            String ePChallengeNew = Base64.encodeToString(partialNewEncrypted, Base64.DEFAULT);

            String[] encryptoKeys_nnew = {partialEncryptedKpart1, partialEncryptedKpart3, partialEncryptedExpo};
            String updatedCrypto = new Utils().getJson(encryptoKeys_nnew);

            // save the updated crypto data in the Session for later use
            Session.getInstance().setUpdatedCryptoJson(updatedCrypto);

            ChangePasswordMessage M3data = new ChangePasswordMessage();
            M3data.setXorRV(XorRV);
            M3data.setHASHRV(hashRV_b64);
            M3data.setEkPart1(partialEncryptedKpart1);
            M3data.seteKpart3(partialEncryptedKpart3);
            M3data.seteExpo(partialEncryptedExpo);
            M3data.setePChallengenew(ePChallengeNew);

            NewMessage M3 = new NewMessage(M2.getQiid(), "CHPW", 3, M2.getTimestamp(), M2.getUUID());
            M3.setData(M3data);
            M3.setMetadata(getMessageMetaData(true));
            IProtocolMessage message = new ProtocolMessage("CHPW", M3, State.END_STEP);
            return message;
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(M2.getQiid(), ErrorCode.ERCP4004, e);
        }
    }

    /**
     * Process the incoming M4 message, wrapping up the CHPW flow and returning the updated crypto data to the user.
     * @param M4 The M4 message for the CHPW flow.
     * @return An END_FLOW protocol message, or an error message when the server returned no hash value.
     */
    private IProtocolMessage processM4(NewMessage M4) {
        try {
            logger.info(String.format("%s - Processing M4", M4.getQiid()));

            // M4 has now been received, and we can extract out the hash value returned by the server
            ChangePasswordMessage messageData = ChangePasswordMessage.decodeData(M4);

            String hashRV_server = messageData.getHashrv_server();
            logger.info("The hash value returned by server:" + hashRV_server);
            if (hashRV_server != null) {
                // set the output of the updated crypto data
                setOutputParam("updateCrypto", Session.getInstance().getUpdatedCryptoJson());

                // End the flow here
                IProtocolMessage message = new ProtocolMessage("CHPW", State.END_FLOW);
                return message;
            } else {
                return ProtocolError.getErrorMessage(M4.getQiid(), ErrorCode.ERCP4010);
            }
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERCP4005, e);
        }
    }

}
