/*
 * Runs the client side of the crypto update exchange (action "CRUP") against the shared Encrypto
 * and User singletons. preHandle reads the stored JSON list of six strings, binds them to the user
 * as encrypted crypto and starts at step 0. handle sends the three encrypted parts at step 1 and,
 * at step 2, either stops on a server result or stores the new encrypted parts and exposes them as
 * the "updateCrypto" output. postHandle decrypts kpart1, kpart3 and the exponent with the user's
 * password hash and rebinds them as plain crypto. preHandle must run first, because every later
 * step reads the crypto it binds.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import android.util.Base64;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Encrypto;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.user.CryptoUpdateMessage;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

/**
 * Each protocol step arrives through handle; the bound crypto carries state from one step to the
 * next.
 */
public class CryptoUpdateProtocolHandler extends BaseProtocolHandler {

    public CryptoUpdateProtocolHandler(String action) {
        super(action);
    }

    /**
     * PreHandler of Crypto Update operation.
     *
     * @param incomingMessage The incoming message to process.
     * @param inputParams     The Input parameters to be used in the flow.
     * @return The outgoing protocol message.
     */
    @Override
    public IProtocolMessage preHandle(NewMessage incomingMessage, Map<String, Object> inputParams) throws ProtocolHandlerException {

        logger.info("Get password");

        logger.info("Crypto Update preliminary step");

        // A null result means nothing is stored, so the flow ends with ERCU4006 before any message
        // is built.
        String jsonEncrypto = Encrypto.getInstance().getJsonEncrypto();

        if (jsonEncrypto == null) {
            return ProtocolError.getErrorMessage(ErrorCode.ERCU4006, "No crypto data to be updated");
        }

        logger.info("Crypto is  present - Start crypto update protocol");

        Utils utils = new Utils();

        ArrayList<String> data = null;

        // The parsed list is read by fixed position: id, kpart, tpart, exponent, modulus, vval. A
        // list with fewer than six entries makes get throw out of preHandle.
        try {
            data = utils.getGson(jsonEncrypto);
        } catch (JSONException e) {
            throw new ProtocolHandlerException(String.format("Stored crypto data could not be parsed at the start of the CRUP Flow: %s", e.toString()));
        }

        String qiID = data.get(0);

        logger.info(qiID);

        String kpart =  data.get(1);
        String tpart = data.get(2);
        String expo =  data.get(3);
        String mod =  data.get(4);
        String vval =  data.get(5);

        Encrypto encrypto = Encrypto.getInstance();
        // The values stay in encrypted form here; binding the singleton lets processM0 and
        // postHandle reach them through User.getInstance().getCrypto().
        encrypto.setEncryptedCrypto(qiID, kpart, tpart, expo, mod, vval);
        User.getInstance().bindCrypto(encrypto);

        // Create an empty message
        NewMessage newMessage = new NewMessage(User.getInstance().getCrypto().getQiId(), "CRUP", 0, createTimestamp());


        // Create the protocol message
        return new ProtocolMessage("CRUP", newMessage, State.START_STEP);
    }

    /**
     * Crypto Update message process step.
     *
     * @param incomingMessage The incoming message to process.
     * @return The outgoing protocol message.
     */
    @Override
    protected IProtocolMessage handle(NewMessage incomingMessage) {
        IProtocolMessage outgoingProtocolMessage;

        // Only even, server-sent steps are handled here; any other step number, for example 1 or
        // 3, returns ERCU4001.
        int step = incomingMessage.getStep();
        try {
            logger.info(String.format("Crypto Update message received :: %s", incomingMessage.getJson()));

            switch (step) {
                case 0:
                    outgoingProtocolMessage = processM0(incomingMessage);
                    break;
                case 2:
                    outgoingProtocolMessage = processM2(incomingMessage);
                    break;
                default:
                    return ProtocolError.getErrorMessage(ErrorCode.ERCU4001, "ERCU4001- Invalid Step - Action: " + action + " Step: " + step);
            }
        } catch (Exception e) {
            // processM0 and processM2 catch their own exceptions, so this mainly covers the
            // logging call that serialises the incoming message.
            return ProtocolError.getErrorMessage(ErrorCode.ERCU4002, e);
        }

        // Extract state
        State state = outgoingProtocolMessage.getState();
        if (state == State.END_STEP) {
            logger.info(String.format("Crypto update sending..."));
            logger.info("The message to be sent " + outgoingProtocolMessage.getMessage().getJson());

        } else if (state == State.LAST_STEP) {
            logger.info("CryptoUpdate completed :: Perform additional steps upon protocol completion...");


        } else if (state == State.END_STAGE) {
            logger.info("Crypto Update completed :: Perform additional steps upon protocol completion...");


        } else if (state == State.ERROR) {
            logger.info("Crypto Update completed with error");
        }
        return outgoingProtocolMessage;
    }

    /**
     * PostHandler of Crypto Update operation.
     *
     * @param incomingMessage The incoming message to process.
     * @return The outgoing protocol message.
     */
    @Override
    protected IProtocolMessage postHandle(NewMessage incomingMessage) {
        String kpart1;
        byte[] qi;
        byte[] k1;

        String kpart3;
        byte[] k3;

        String expo;
        byte[] exp;

        byte[] R;
        byte[] vv;

        try {

            qi = User.getInstance().getCrypto().getQiId().getBytes();
            R = User.getInstance().getCrypto().getMod().getBytes();
            vv = User.getInstance().getCrypto().getVval().getBytes();

            // Only the three secret parts are Base64-decoded and decrypted; the qi id, modulus and
            // vval are read as plain strings.
            k1 = Base64.decode(User.getInstance().getCrypto().getKpart1Encrypted(), Base64.DEFAULT);
            k3 = Base64.decode(User.getInstance().getCrypto().getKpart3Encrypted(), Base64.DEFAULT);
            exp = Base64.decode(User.getInstance().getCrypto().getExpoEncrypted(), Base64.DEFAULT);

            logger.finer("CryptoUpdateProtocolHandler decrypting crypto material");
            // Decrypt
            boolean useAesHmac = false;
            // The AES key is built from the user's password hash, with HMAC turned off, so a wrong
            // hash gives wrong or short plaintext rather than an exception at this point.
            AesUtil aesUtil = new AesUtil(useAesHmac, User.getInstance().getPassHash());

            ByteArrayInputStream bais = new ByteArrayInputStream(k1);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            aesUtil.decrypt(bais, baos);
            byte[] decryptedMessage = baos.toByteArray();

            kpart1 = new String(decryptedMessage);
            // The result is fitted to exactly 48 characters. Output of 60 characters keeps its
            // first 48. Output of 40 characters is padded by Data.pad to 48 and logged as a wrong
            // password, so the flow goes on instead of failing here.
            if (kpart1.length() >= 48) {
                kpart1 = kpart1.substring(0, 48);
            } else {

                kpart1 = Data.pad(kpart1,48);
                logger.info("Incorrect password. Authentication will fail. 1");
            }

            bais = new ByteArrayInputStream(k3);
            baos = new ByteArrayOutputStream();
            aesUtil.decrypt(bais, baos);
            decryptedMessage = baos.toByteArray();

            kpart3 = new String(decryptedMessage);
            // The same fitting for kpart3, but to 32 characters.
            if (kpart3.length() >= 32) {
                kpart3 = kpart3.substring(0, 32);
            } else {
                logger.info("Incorrect password. Authentication will fail. 2");
                kpart3 = Data.pad(kpart3,32);
            }


            bais = new ByteArrayInputStream(exp);
            baos = new ByteArrayOutputStream();
            aesUtil.decrypt(bais, baos);
            decryptedMessage = baos.toByteArray();

            expo = new String(decryptedMessage);
            // The exponent is also fitted to 32 characters.
            if (expo.length() >= 32) {
                expo = expo.substring(0, 32);
            }else {
                logger.info("Incorrect password. Authentication will fail. 3");
                expo = Data.pad(expo,32);
            }

            Encrypto encrypto = Encrypto.getInstance();
            // setCrypto replaces the encrypted values bound earlier, either by preHandle or by
            // processM2, with the decrypted ones.
            encrypto.setCrypto(new String(qi), kpart1, kpart3, expo, new String(R), new String(vv));
            User.getInstance().bindCrypto(encrypto);

        } catch (Exception e) {
            // Errors are logged at finer level and returned as an error message instead of
            // END_STAGE.
            logger.finer("VerificationProtocolHandler postHandle error " + e.getMessage());
            // An exception during decoding or decryption happens before setCrypto, so the bound
            // crypto keeps its encrypted values and ERCU4002 is returned.
            return ProtocolError.getErrorMessage(ErrorCode.ERCU4002, e);
        }

        // On success the stage ends with END_STAGE.
        return new ProtocolMessage("RGVF", State.END_STAGE);
    }


    // Process M0.
    private IProtocolMessage processM0(NewMessage incomingMessage) {
        try {
            logger.info("Generating M1");
            // Without an email no message is sent; the step returns ERCU4003.
            if (User.getInstance().getEmail() != null) {

                // Create a new message
                NewMessage m1 = new NewMessage(User.getInstance().getCrypto().getQiId(), incomingMessage.getAction().toUpperCase(), 1, createTimestamp());

                // Custom M1 generation steps - start...

                CryptoUpdateMessage data = new CryptoUpdateMessage();

                // The parts are sent in the encrypted form bound in preHandle, not decrypted.
                String pass_ = User.getInstance().getCrypto().getKpart1Encrypted();
                String cont_ = User.getInstance().getCrypto().getKpart3Encrypted();
                String epar_ = User.getInstance().getCrypto().getExpoEncrypted();

                data.setkpart1(pass_);
                data.setkpart3(cont_);
                data.setexpo(epar_);

                m1.setData(data);
                m1.setMetadata(getMessageMetaData());
                // Custom M1 generation steps - end...
                // Create the protocol message
                return new ProtocolMessage("CRUP", m1, State.END_STEP);
            } else {
                return ProtocolError.getErrorMessage(ErrorCode.ERCU4003, "Empty email");
            }
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERCU4003, e);
        }
    }


    // Process M2  - update crypto material
    private IProtocolMessage processM2(NewMessage incomingMessage) {
        try {

            // Read message data
            CryptoUpdateMessage data = CryptoUpdateMessage.decodeData(incomingMessage);

            // A result field takes precedence: the flow ends at LAST_STEP without touching the
            // stored crypto, even if new parts are also present.
            if (data.getresult() != null) {
                logger.info(String.format("CRUP result: %s", data.getresult()));
                return new ProtocolMessage("CRUP", State.LAST_STEP);
            } else if (data.getKpart1_new() != null && data.getKpart3_new() != null && data.getExpo_new() != null) {
                logger.info("CRUP result: updating crypto material");
                String qid = User.getInstance().getCrypto().getQiId();

                String vval = User.getInstance().getCrypto().getVval();
                String mod = User.getInstance().getCrypto().getMod();

                String kpart1New = data.getKpart1_new();
                String kpart3New = data.getKpart3_new();
                String expoNew = data.getExpo_new();

                String[] retstr1={kpart1New,kpart3New,expoNew};

                Encrypto encrypto = Encrypto.getInstance();
                // The qi id, modulus and vval are kept from the current crypto; only the three
                // encrypted parts are replaced.
                encrypto.setEncryptedCrypto(qid, kpart1New, kpart3New, expoNew, mod, vval);
                User.getInstance().bindCrypto(encrypto);

                // The output is a three-element JSON array in the order kpart1, kpart3, expo,
                // unlike the six-element list that preHandle parses.
                setOutputParam("updateCrypto", new Utils().getJson(retstr1));

                return new ProtocolMessage("CRUP", State.LAST_STEP);
            } else {
                return ProtocolError.getErrorMessage(incomingMessage.getQiid(), ErrorCode.ERCU4004, "Incorrect message received from the server");
            }
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(incomingMessage.getQiid(), ErrorCode.ERCU4005, e);
        }
    }


    /**
     * Serialises the array with Gson as a JSON array; for example {"a","b"} becomes ["a","b"].
     */
    public String getJson(String[] values){
        Gson gson = new Gson();
        String jsonString = gson.toJson(values);
        return jsonString;
    }
}
