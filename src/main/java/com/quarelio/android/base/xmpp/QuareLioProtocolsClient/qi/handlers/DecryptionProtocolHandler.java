/*
 * Runs the client side of the decryption exchange (action "DECR") that recovers a key from an
 * encrypted header. preHandle takes the caller inputs "createCrypto", "metaData" and "keyuid" and
 * stores them in the User, Metadata and Session singletons before step 0. handle dispatches steps
 * 0, 2 and 4. Step 2 unmasks the server challenge with vval, derives a segment stream from
 * LGenerator using the exponent and modulus, and returns the keyuid masked with the first 40
 * characters. Step 4 rebuilds that stream from the challenge saved in Session, unmasks three key
 * parts, derives an AES key, decrypts the header and outputs it as "encryptkey".
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import android.util.Base64;

import com.quarelio.android.base.model.messages.DecryptionMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Encrypto;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Metadata;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.smack.models.Session;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.smack.utils.AES;

import java.util.ArrayList;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

public class DecryptionProtocolHandler extends BaseProtocolHandler {

    public DecryptionProtocolHandler(String action) {
        super(action);
    }

    /**
     * PreHandler of Decryption operation.
     *
     * @param incomingMessage The incoming message to process.
     * @param inputParams     The Input parameters to be used in the flow.
     * @return The outgoing protocol message.
     */
    @Override
    public IProtocolMessage preHandle(NewMessage incomingMessage, Map<String, Object> inputParams) throws ProtocolHandlerException {

        // "createCrypto" must be a JSON array read by position: id, kpart1, kpart3, exponent,
        // modulus, vval. If it is absent or cannot be parsed, a ProtocolHandlerException is
        // thrown.
        String crypto = (String) inputParams.get("createCrypto");

        if (crypto == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the DECR Flow");
        }

        logger.info("Taking crypto data");


        Utils utils = new Utils();
        ArrayList<String> data = null;

        try {
            data = utils.getGson(crypto);
        } catch (JSONException e) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the DECR Flow");
        }

        String qiID = data.get(0);
        String kpart1 = data.get(1);
        String kpart3 = data.get(2);
        String expo = data.get(3);
        String mod = data.get(4);
        String vval = data.get(5);


        // This also rejects entries that parse to null; the values are stored as plain crypto
        // through setCrypto, not setEncryptedCrypto.
        if (kpart1 == null || qiID == null || expo == null || mod == null || vval == null || kpart3 == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the DECR Flow");
        }

        Encrypto encrypto = Encrypto.getInstance();
        encrypto.setCrypto(qiID, kpart1, kpart3, expo, mod, vval);
        User.getInstance().bindCrypto(encrypto);

        // This check runs after the crypto is already bound, so a missing "metaData" or "keyuid"
        // throws with the new crypto still in place.
        String metaData = (String) inputParams.get("metaData");
        if (metaData == null) {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the DECR Flow");
        }
        Metadata.getInstance().setMetaDataInfo(metaData);


        String keyuid = (String) inputParams.get("keyuid");
        if (keyuid == null) {
            throw new ProtocolHandlerException("User-provided keyuid must be present at the start of the DECR Flow");
        }
        // The keyuid waits in Session until processM2 masks it; clearSessionData resets it at the
        // end of step 4.
        Session.getInstance().setKeyuid(keyuid);

        String qiid_ = User.getInstance().getCrypto().getQiId();
        NewMessage newMessage = new NewMessage(qiid_, "DECR", 0, createTimestamp());
        return new ProtocolMessage("DECR", newMessage, State.START_STEP);	//Create the protocol message
    }

    /**
     * PostHandler of Decryption operation.
     *
     * @param incomingMessage The incoming message to process.
     * @return The outgoing protocol message.
     */
    @Override
    public IProtocolMessage postHandle(NewMessage incomingMessage) {
        // The incoming message is ignored; the flow simply ends with END_FLOW.
        return new ProtocolMessage("DECR", State.END_FLOW);
    }

    @Override
    public IProtocolMessage handle(NewMessage incomingMessage) {
        IProtocolMessage outgoingProtocolMessage;

        // The qiid is read before the try block so the invalid-step error can carry it.
        String qiid = incomingMessage.getQiid();
        int step = incomingMessage.getStep();
        try {
            logger.info(String.format("Decryption message received :: %s", incomingMessage.getJson()));

            switch (step) {
                case 0:
                    outgoingProtocolMessage = processM0(incomingMessage);
                    break;

                case 2:
                    outgoingProtocolMessage = processM2(incomingMessage);
                    break;

                case 4:
                    outgoingProtocolMessage = processM4(incomingMessage);
                    break;

                default:
                    // Only steps 0, 2 and 4 are processed; any other step returns ERDE4001.
                    return ProtocolError.getErrorMessage(qiid, ErrorCode.ERDE4001, "ERDE4001- Invalid Step - Action: " + action + " Step: " + step);
            }
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(incomingMessage.getQiid(), ErrorCode.ERDE4002, e);
        }

        //Extract state
        State state = outgoingProtocolMessage.getState();
        if (state == State.END_STEP) {
            logger.info(String.format("%s - Decryption sending...", qiid));
        } else if (state == State.LAST_STEP) {
            logger.info(String.format("%s - Decryption completed :: Perform additional steps upon protocol completion...", qiid));

        } else if (state == State.END_STAGE || state == State.END_FLOW) {
            logger.info(String.format("%s - Decryption completed", qiid));

        } else if (state == State.ERROR) {
            logger.info(String.format("%s - Decryption completed with error", qiid));
        }
        return outgoingProtocolMessage;
    }

    //Process M0
    private IProtocolMessage processM0(NewMessage incomingMessage) {
        try {
            logger.info(String.format("%s - Generating M1", incomingMessage.getQiid()));
            //Create a new message
            NewMessage m1 = new NewMessage(incomingMessage.getQiid(), "DECR", 1, incomingMessage.getTimestamp());

            //Custom M1 generation steps - start...
            DecryptionMessage data = new DecryptionMessage();
            m1.setData(data);
            m1.setMetadata(getMessageMetaData(true));
            //Custom M1 generation steps - end...

            //Create the protocol message
            return new ProtocolMessage("DECR", m1, State.END_STEP);
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERDE4003, e);
        }
    }

    private IProtocolMessage processM2(NewMessage incomingMessage) {
        try {
            logger.info(String.format("%s - Processing M2", incomingMessage.getQiid()));

            String keyuid = Session.getInstance().getKeyuid();
            Encrypto crypto = User.getInstance().getCrypto();

            DecryptionMessage data = DecryptionMessage.decodeData(incomingMessage);
            // The server's challenge arrives XORed with vval at width 32; XORing it with vval
            // again recovers it.
            String xorChallenge = data.getXorChallenge();

            String VVal = crypto.getVval();
            String challenge = Data.XORb16(xorChallenge, VVal, 32);
            // The challenge is kept in Session because processM4 must build the generator from the
            // same inputs.
            Session.getInstance().setChallenge(challenge);

            LGenerator lGenerator = new LGenerator(challenge, crypto.getExpo(), crypto.getMod());
            // The first 40-character segment, derived from the challenge, exponent and modulus,
            // masks the keyuid.
            String L4 = lGenerator.getL(40);

            String xorKeuyid = Data.XORb16(keyuid, L4, 40);
            // Step 3 carries over the incoming UUID along with the timestamp.
            NewMessage m3 = new NewMessage(incomingMessage.getQiid(), "DECR", 3, incomingMessage.getTimestamp(), incomingMessage.getUUID());
            m3.setMetadata(getMessageMetaData(true));

            DecryptionMessage message = new DecryptionMessage();
            message.setXorChecksum(xorKeuyid);

            m3.setData(message);

            //Create the protocol message
            return new ProtocolMessage("DECR", m3, State.END_STEP);

        } catch (Exception e) {
            return ProtocolError.getErrorMessage(incomingMessage.getQiid(), ErrorCode.ERDE4004, e);
        }
    }

    private IProtocolMessage processM4(NewMessage incomingMessage) {
        try {
            logger.info(String.format("%s - Processing M4", incomingMessage.getQiid()));

            String challenge = Session.getInstance().getChallenge();
            Encrypto crypto = User.getInstance().getCrypto();

            DecryptionMessage data = DecryptionMessage.decodeData(incomingMessage);
            data.getReadOnly();
            data.getIsOwner();


            // The generator is rebuilt from the challenge saved in step 2 and the same exponent
            // and modulus as in processM2.
            LGenerator lGenerator = new LGenerator(challenge, crypto.getExpo(), crypto.getMod());
            // Skip the 40-character segment already used for the checksum in M2
            lGenerator.getL(40);

            String xorpass = data.getXorKPart1();
            String xorcont = data.getXorKPart2();
            String xorcounter = data.getXorKPart4();

            // Each getL call takes the next segment, so this order must stay fixed: 48 for kpart1,
            // 48 for kpart3, then 16 for kpart4, in step with how the server masked them.
            String Lpass = lGenerator.getL(48);
            String Lcont = lGenerator.getL(48);
            String Lcount = lGenerator.getL(16);

            String kpart1 = Data.XORb16(xorpass, Lpass, 48);
            String kpart3 = Data.XORb16(xorcont, Lcont, 48);
            String kpart4 = Data.XORb16(xorcounter, Lcount, 16);

            // The key material is kpart1 XOR kpart3 at width 48, followed by kpart4;
            // Data.encryptionKey turns this string into the raw AES key bytes.
            String cont = Data.XORb16(kpart1, kpart3, 48);
            String encCont = cont + kpart4;

            byte[] rawKey = Data.encryptionKey(encCont);
            SecretKeySpec key = new SecretKeySpec(rawKey, "AES");

            AES aes;
            try {
                aes = new AES(key);
            } catch (Exception e) {
                // A failure to build the AES cipher returns ERDE4010, distinct from the general
                // ERDE4005 below.
                return ProtocolError.getErrorMessage(incomingMessage.getQiid(), ErrorCode.ERDE4010, e);
            }

            // The header is passed through remove0begg_header and then decrypted with the raw key;
            // the plaintext is the key this flow outputs.
            byte[] encryptionKey = aes.decrypt_header(rawKey, Data.remove0begg_header(data.getHeader()));
            byte[] encryptKeyByteArray = encryptionKey;

            Base64.encodeToString(encryptKeyByteArray, Base64.NO_WRAP);


            // Clearing the session here stops the keyuid and challenge from being reused by a
            // later flow.
            clearSessionData();

            // The caller receives the raw key bytes under "encryptkey", not a Base64 string.
            setOutputParam("encryptkey", encryptKeyByteArray);
            //Create the protocol message
            return new ProtocolMessage("DECR", State.END_FLOW);

        } catch (Exception e) {
            return ProtocolError.getErrorMessage(incomingMessage.getQiid(), ErrorCode.ERDE4005, e);
        }
    }


    /**
     * Nulls the three Session fields this flow uses: the key byte array, the keyuid and the
     * challenge.
     */
    private void clearSessionData() {
        Session session = Session.getInstance();

        session.setKeyByteArray(null);
        session.setKeyuid(null);
        session.setChallenge(null);
    }

}
