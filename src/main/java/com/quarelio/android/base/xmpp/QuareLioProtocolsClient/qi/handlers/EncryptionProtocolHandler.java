/*
 * Drives the client side of the ENCR exchange as a step machine. preHandle checks the caller's
 * inputs, stores them in the Encrypto, User, Metadata and Session singletons, and returns a step-0
 * START_STEP message. handle sends step 0 to processM0, which builds an empty M1. It sends step 2
 * to processM2, which derives values from the stored crypto fields and the server's values and
 * answers with an M3 carrying an AES header and a checksum. It sends step 4 to processM4, which
 * ends the flow. preHandle must run before step 2, because processM2 reads only stored session and
 * crypto state, and processM4 wipes that session state.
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
import com.quarelio.android.base.xmpp.protocolmessages.crypto.EncryptionMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.smack.models.Session;
import com.quarelio.android.base.xmpp.smack.utils.AES;

import java.util.ArrayList;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

/**
 * FSM used for ENCR - Encrypt Flow
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public class EncryptionProtocolHandler extends BaseProtocolHandler {

    /**
     * Initializes class using specified message
     *
     * @param qiid QI instance identifier
     */
    public EncryptionProtocolHandler(String qiid) {
        super(qiid);
    }

    // region IProtocolHandler Implementation

    @Override
    public IProtocolMessage preHandle(NewMessage message, Map<String, Object> data) throws ProtocolHandlerException {
        // Each required input is checked in turn, and a missing one throws before later inputs are
        // stored, so a failure partway through can leave crypto already bound while metadata and
        // key stay unset.
        String createCrypto = (String) data.get("createCrypto");
        if (createCrypto == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the ENCR Flow");
        } else {
            logger.info("Taking crypto data");
            ArrayList<String> gsonStrings = null;
            Utils utils = new Utils();
            try {
                // getGson turns the JSON text into a list of strings; a JSONException is rethrown
                // as the same missing-data ProtocolHandlerException, so callers cannot tell
                // malformed JSON from absent data.
                gsonStrings =  utils.getGson(createCrypto);

            } catch (JSONException e) {
                throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the ENCR Flow");
            }
            // The parsed list is positional: 0 QiId, 1 Kpart1, 2 Kpart3, 3 Expo, 4 Mod, 5 Vval.
            // Reordering the source data changes which value lands in each crypto field.
            String qiId = gsonStrings.get(0);
            // A parsed list with fewer than six entries makes get throw IndexOutOfBoundsException,
            // which is not a ProtocolHandlerException and leaves preHandle unwrapped.
            String kpart1 = gsonStrings.get(1);
            String kpart3 = gsonStrings.get(2);
            String expo = gsonStrings.get(3);
            String mod = gsonStrings.get(4);
            String vval = gsonStrings.get(5);

            // Only null entries are rejected here; the values are not otherwise validated before
            // being stored.
            if (kpart1 == null || qiId == null || expo == null || mod == null ||
                    vval == null || kpart3 == null) {
                throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the ENCR Flow");
            }
            Encrypto crypto = Encrypto.getInstance();
            // The crypto singleton is overwritten in place and bound to User; processM2 later
            // reads Vval, Expo, Mod and Kpart1 back from it, and the step-0 message takes its qiid
            // from it.
            crypto.setCrypto(qiId, kpart1, kpart3, expo, mod, vval);
            User.getInstance().bindCrypto(crypto);
        }
        String metaData = (String) data.get("metaData");
        if (metaData == null) {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the ENCR Flow");
        } else {
            Metadata meta = Metadata.getInstance();
            meta.setMetaDataInfo(metaData);
        }
        // The raw key bytes and key uid go into the Session singleton; processM2 uses the key to
        // build the AES cipher and passes it to encrypt_header, and it combines the uid into the
        // checksum.
        byte[] encryptionKey = (byte[]) data.get("encryptkey");
        String keyUid = (String) data.get("keyuid");
        Logger.error("EncryptionProtocolHandler keyUid received");
        if (encryptionKey == null || keyUid == null) {
            throw new ProtocolHandlerException("User-provided key and keyuid must be present at the start of the ENCR Flow");
        } else {
            Session session = Session.getInstance();
            session.setKeyByteArray(encryptionKey);
            session.setKeyuid(keyUid);
        }
        String filename = (String) data.get("encryptfilename");
        String filesize = (String) data.get("encryptfilesize");
        // File name and size are stored only when both are present; otherwise Session keeps
        // whatever it held, and processM2 substitutes an empty name and size 0 only for null
        // values.
        if(filename!=null && filesize!=null) {
            Session.getInstance().setFilename(filename);
            Session.getInstance().setFilesize(filesize);
        }

        // The flow's qiid is taken from entry 0 of the parsed crypto list, not from the
        // constructor argument.
        String qiid = User.getInstance().getCrypto().getQiId();

        // creates first protocol message
        IProtocolMessage startProtocol = new ProtocolMessage(
                "ENCR",
                new NewMessage(qiid, "ENCR", 0, createTimestamp()),
                State.START_STEP);

        return startProtocol;
    }

    @Override
    public IProtocolMessage postHandle(NewMessage message) {
        // postHandle ignores its message and always reports END_FLOW for ENCR.
        IProtocolMessage endProtocol =new ProtocolMessage(
                "ENCR",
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

            logger.info(String.format("Encryption message received :: %s", message.getJson()));

            // Steps 0, 2 and 4 are handled, and each helper answers with the next step or ends the
            // flow; any other step, for example 3, returns EREN4001 at once and skips the status
            // logging below.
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
                    String errorMessage = String.format("EREN4001- Invalid Step - Action: %s Step: %s", action, message.getStep());
                    return ProtocolError.getErrorMessage(qiid, ErrorCode.EREN4001, errorMessage);
                }
                // endregion

            }
        } catch (Exception e) {
            // A failure from getJson, getStep or a helper is reported as EREN4002, and it also
            // skips the status logging.
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.EREN4002, e);
        }

        // Output Message Status
        State responseState = response.getState();

        // Logging only: the response is returned unchanged whatever its state, and states not
        // listed here are not logged.
        if (responseState == State.END_STEP) {
            logger.info(String.format("%s - Encryption sending...", qiid));
        } else if (responseState == State.LAST_STEP) {
            logger.info(String.format("%s - Encryption completed :: Perform additional steps upon protocol completion...", qiid));
        } else if (responseState == State.END_STAGE || responseState == State.END_FLOW) {
            logger.info(String.format("%s - Encryption completed", qiid));
        } else if (responseState == State.ERROR) {
            logger.info(String.format("%s - Encryption completed with error", qiid));
        }

        return response;
    }

    // endregion

    // region Private Helpers

    private IProtocolMessage processM0(NewMessage message) {
        // Generate QI M1 Message
        try {

            // Builds the step-1 reply with an empty EncryptionMessage payload and the incoming
            // timestamp; no session state is read or written.
            logger.info(String.format("%s - Generating M1", message.getQiid()));
                // Create M1 Message
                NewMessage outputMessage = new NewMessage(
                        message.getQiid(),
                        "ENCR",
                        1,
                        message.getTimestamp());

                EncryptionMessage data = new EncryptionMessage();
                outputMessage.setData(data);
                outputMessage.setMetadata(getMessageMetaData(true));

                // Send response - Next Step
                return new ProtocolMessage("ENCR", outputMessage, State.END_STEP);

        } catch (Exception e) {
            // This error form carries no qiid, unlike the errors from the other helpers.
            return ProtocolError.getErrorMessage(ErrorCode.EREN4003, e);
        }
    }



    private IProtocolMessage processM2(NewMessage message) {
        try {
            logger.info(String.format("%s - Processing M2", message.getQiid()));
            // Apart from the server's three values, every input here comes from state stored by
            // preHandle; if that state is missing or already cleared, the null key makes the
            // SecretKeySpec constructor throw, which is reported as EREN4004.
            byte[] key = Session.getInstance().getKeyByteArray();
            Logger.error("Encryption processM2 key loaded");

            String keyUID = Session.getInstance().getKeyuid();
            String fileName = Session.getInstance().getFilename();
            String fileSize = Session.getInstance().getFilesize();

            // Load User Encrypto
            Encrypto crypto = User.getInstance().getCrypto();

            // Retrieve Encryption Message Step M2
            EncryptionMessage messageData = EncryptionMessage.decodeData(message);

            String Xcq = messageData.getXorChallenge();
            String Xkpart2 = messageData.getXorKPart2();
            String Xkpart4 = messageData.getXorKPart4();

            // Order matters: the challenge is first recovered from Xcq and Vval at width 16, and
            // only then can LGenerator build, from challenge, Expo and Mod, the L values combined
            // with KPart2 (48), KPart4 (16) and the key uid (40).
            String challenge = Data.XORb16(Xcq, crypto.getVval(), 16);
            LGenerator lValue = new LGenerator(challenge, crypto.getExpo(), crypto.getMod());
            String kPart2 = Data.XORb16(Xkpart2, lValue.getL(48), 48);
            String kPart4 = Data.XORb16(Xkpart4, lValue.getL(16), 16);
            // The user key material is Kpart1 combined with KPart2 at width 48, with KPart4
            // appended as a string, then passed to Data.encryptionKey.
            byte[] userKey = Data.encryptionKey(Data.XORb16(crypto.getKpart1(), kPart2, 48) + kPart4);
            Logger.error("Encryption processM2 user key derived");
            // The cipher is built from the session key, not from the derived userKey; a
            // construction failure returns EREN4010 instead of the generic EREN4004.
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            Logger.error("Encryption processM2 secretKey created");
            AES aes;
            try {
                aes = new AES(sks);
            }catch (Exception e) {
                return ProtocolError.getErrorMessage(ErrorCode.EREN4010, e);
            }
            Logger.error("Encryption processM2 1");

            // encrypt_header receives both the derived userKey and the raw session key.
            String header = aes.encrypt_header(userKey,key);
            Logger.error("Encryption processM2 2");
            // The checksum is the key uid combined with getL(40) through Data.XORb16 at width 40.
            String checkSum  = Data.XORb16(keyUID, lValue.getL(40), 40);
            Logger.error("Encryption processM2 3");

            // Create M3 Message
            EncryptionMessage data = new EncryptionMessage();
            // Defaults keep the M3 fields filled when no file was given. A non-numeric size makes
            // Long.parseLong throw NumberFormatException, which is reported as EREN4004.
            fileName = fileName != null ? fileName : "";
            data.setFilename(fileName);
            data.setXorChecksum(checkSum);
            fileSize = fileSize != null ? fileSize : "0";
            data.setFilesize(Long.parseLong(fileSize));
            Logger.error("Encryption processM2 4");
            data.setHeader(header);
            Logger.error("Encryption processM2 5");

            // Unlike M1, M3 also carries the incoming message UUID along with the original
            // timestamp.
            NewMessage outputMessage = new NewMessage(
                    message.getQiid(),
                    "ENCR",
                    3,
                    message.getTimestamp(),
                    message.getUUID());
            outputMessage.setData(data);
            outputMessage.setMetadata(getMessageMetaData(true));
            Logger.error("Encryption processM2 6");


            // Send response - Final Step
            return new ProtocolMessage("ENCR", outputMessage, State.END_STEP);
        } catch (Exception e) {
            Logger.error(e.toString());
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.EREN4004, e);
        }

    }

    private IProtocolMessage processM4(NewMessage message) {
        try {
            logger.info(String.format("%s - Processing M4", message.getQiid()));

            // Session state is cleared before decoding, so key, uid, challenge and file fields are
            // wiped even when decoding fails or the result is not success; another attempt needs
            // preHandle again.
            this.clearSessionData();
            // Retrieve Encryption Message Step M4
            EncryptionMessage messageData = EncryptionMessage.decodeData(message);

            String success = messageData.getSuccess();
            // The comparison ignores case, so "SUCCESS" also ends the flow; any other value gives
            // EREN4011, and a null value throws NullPointerException, reported as EREN4005.
            if(success.equalsIgnoreCase("Success")) {
                return new ProtocolMessage("ENCR",State.END_FLOW);
            } else {
                return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.EREN4011, "Result not success");
            }

        } catch (Exception e) {
            return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.EREN4005, e);
        }
    }

    /**
     * Clear session data
     */
    private void clearSessionData() {
        Logger.error("EncryptionProtocolHandler clearing session data");
        Session session = Session.getInstance();
        session.setKeyByteArray(null);
        session.setKeyuid(null);
        session.setChallenge(null);
        session.setFilename(null);
        session.setFilesize(null);
    }
    // endregion
}
