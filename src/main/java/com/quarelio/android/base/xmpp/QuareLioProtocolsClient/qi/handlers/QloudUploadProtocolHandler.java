/*
 * Runs the client side of the QLUP upload exchange. preHandle parses the caller's crypto list,
 * metadata, old file version and encrypted file into the User, Metadata and Session singletons,
 * then emits a step-0 start message. handle sends incoming steps 0, 2 and 4 to processM0,
 * processM2 and processM4, which answer with M1, M3 or a final END_FLOW. processM2 derives a
 * challenge, stores it in Session and masks the checksum with LGenerator output; processM4
 * rebuilds the generator from that challenge to unmask the server's reply into output parameters,
 * then clears Session.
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
import com.quarelio.android.base.xmpp.protocolmessages.sync.upload.UploadMessage;
import com.quarelio.android.base.xmpp.smack.models.QuareLioFile;
import com.quarelio.android.base.xmpp.smack.models.Session;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class QloudUploadProtocolHandler extends BaseProtocolHandler {

    public QloudUploadProtocolHandler(String action) {
        super(action);
    }

    /**
     * Must run before handle, because it fills the singletons that processM2 and processM4 read.
     * The parameters are checked one after another and the first missing one aborts with
     * ProtocolHandlerException, but the values stored by earlier checks stay set.
     */
    @Override
    public IProtocolMessage preHandle(NewMessage clientMessage, Map<String, Object> userParameters) throws ProtocolHandlerException {
        ArrayList<String> gson = null;
        String gsonStr = (String) userParameters.get("createCrypto");
        if (gsonStr == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the QLUP Flow");
        }
        logger.info("Taking crypto data");
        Utils utils = new Utils();
        try {
            // getGson turns the JSON text into the ordered string list read below; a parse failure
            // is rethrown as ProtocolHandlerException.
            gson = utils.getGson(gsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ProtocolHandlerException("User-provided crypto data could not be parsed at the start of the QLUP Flow");
        }
        // The list is positional: qiId, kpart1, kpart3, expo, mod, vval. Changing the sender's order
        // silently swaps keys.
        String qiId = gson.get(0);
        String kpart1 = gson.get(1);
        String kpart3 = gson.get(2);
        String expo = gson.get(3);
        String mod = gson.get(4);
        String vval = gson.get(5);
        // Only null entries are rejected here. An empty string passes, and a list shorter than six
        // entries has already thrown IndexOutOfBoundsException from get.
        if (qiId == null || kpart1 == null || expo == null || mod == null || vval == null || kpart3 == null) {
            throw new ProtocolHandlerException("User-provided crypto data must be present at the start of the QLUP Flow");
        }
        Encrypto crypto = Encrypto.getInstance();
        // Encrypto and User are process-wide instances, so these values replace whatever an
        // earlier flow bound, and they are what processM2 and processM4 read back.
        crypto.setCrypto(qiId, kpart1, kpart3, expo, mod, vval);
        User user = User.getInstance();
        user.bindCrypto(crypto);

        String metaData = (String) userParameters.get("metaData");
        if (metaData == null) {
            throw new ProtocolHandlerException("User-provided meta data must be present at the start of the KSV2 Flow");
        }
        Metadata.getInstance().setMetaDataInfo(metaData);

        // The value must be an Integer, so a Long or String fails the cast; processM2 sends it as
        // the old version.
        Integer fileoldversion = (Integer) userParameters.get("fileoldversion");
        if (fileoldversion == null) {
            throw new ProtocolHandlerException("User-provided fileOldVersion must be present at the start of the QLUP Flow");
        }
        Session.getInstance().setFileOldVersion(fileoldversion);

        QuareLioFile quarelioFile = (QuareLioFile) userParameters.get("aprivacyfile");
        // Both the file and its encrypted payload are required; processM2 later reads the key uid,
        // directory id, encrypted size and encrypted name from this object.
        if (quarelioFile == null || quarelioFile.getEncryptedFile() == null) {
            throw new ProtocolHandlerException("User-provided encrypted file must be present at the start of the QLUP Flow");
        }
        Session.getInstance().setQuareLioFile(quarelioFile);

        String qi = User.getInstance().getCrypto().getQiId();
        // The start message uses the qiId bound above and is step 0 with START_STEP, so the first
        // call to handle goes to processM0.
        return new ProtocolMessage("QLUP", new NewMessage(qi, "QLUP", 0, createTimestamp()), State.START_STEP);
    }

    /**
     * Returns END_STAGE without reading the message or Session.
     */
    @Override
    public IProtocolMessage postHandle(NewMessage clientMessage) {
        return new ProtocolMessage("QLUP", State.END_STAGE);
    }

    /**
     * Only steps 0, 2 and 4 are handled, and any other step yields ERUP4001. Each processor
     * catches its own exceptions and returns an error message, so the outer ERUP4002 catch covers
     * failures outside them, such as getJson. The returned state is only logged and is never
     * changed.
     */
    @Override
    public IProtocolMessage handle(NewMessage clientMessage) {
        IProtocolMessage response;
        String qiid = clientMessage.getQiid();
        int step = clientMessage.getStep();

        try {
            logger.info(String.format("Qloud Upload message received :: %s", clientMessage.getJson()));

            switch (step) {
                case 0:
                    response = processM0(clientMessage);
                    break;
                case 2:
                    response = processM2(clientMessage);
                    break;
                case 4:
                    response = processM4(clientMessage);
                    break;
                default:
                    return ProtocolError.getErrorMessage(qiid, ErrorCode.ERUP4001, "ERUP4001- Invalid Step - Action: " + action + " Step: " + step);
            }
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(clientMessage.getQiid(), ErrorCode.ERUP4002, e);
        }

        State responseState = response.getState();

        if (responseState == State.END_STEP) {
            logger.info(String.format("%s - QloudUpload sending...", qiid));
        } else if (responseState == State.LAST_STEP) {
            logger.info(String.format("%s - QloudUpload completed :: Perform additional steps upon protocol completion...", qiid));
        } else if (responseState == State.END_STAGE || responseState == State.END_FLOW) {
            logger.info(String.format("%s - QloudUpload completed", qiid));
        } else if (responseState == State.ERROR) {
            logger.info(String.format("%s - QloudUpload completed with error", qiid));
        }

        return response;
    }

    /**
     * Answers step 0 with step 1, which carries an empty UploadMessage and a fresh timestamp; the
     * next step handle accepts is 2.
     */
    private IProtocolMessage processM0(NewMessage clientMessage) {
        IProtocolMessage response;

        try {
            logger.info(String.format("%s - Generating M1", clientMessage.getQiid()));

            NewMessage m1 = new NewMessage(clientMessage.getQiid(), clientMessage.getAction(), 1, createTimestamp());
            m1.setData(new UploadMessage());
            m1.setMetadata(getMessageMetaData(true));

            response = new ProtocolMessage("QLUP", m1, State.END_STEP);
        } catch (Exception e) {
            response = ProtocolError.getErrorMessage(ErrorCode.ERUP4003, e);
        }

        return response;
    }

    /**
     * Turns the server's step-2 challenge into step 3. That step carries the masked checksum plus
     * the directory id, size, name and old version of the file that preHandle stored.
     */
    private IProtocolMessage processM2(NewMessage clientMessage) {
        IProtocolMessage response;

        try {
            logger.info(String.format("%s - Processing M2", clientMessage.getQiid()));

            QuareLioFile quareLioFile = Session.getInstance().getQuareLioFile();
            String checksum = quareLioFile.getKeyUid();
            String dirId = quareLioFile.getDirId();
            Long filesize = quareLioFile.getEncryptedFileSize();
            // The encrypted name is URL-encoded as UTF-8, e.g. "a b.txt" becomes "a+b.txt".
            String filename = URLEncoder.encode(quareLioFile.getEncryptedFileName(), "UTF-8");

            logger.info(String.format("%s - File Checksum :: %s", clientMessage.getQiid(), checksum));
            logger.info(String.format("%s - DirId :: %s", clientMessage.getQiid(), dirId));
            logger.info(String.format("%s - Filename :: %s", clientMessage.getQiid(), filename));
            logger.info(String.format("%s - Filesize :: %d", clientMessage.getQiid(), filesize));

            UploadMessage resultData = UploadMessage.decodeData(clientMessage);
            Encrypto crypto = User.getInstance().getCrypto();
            String xorChallenge = resultData.getXorChallenge();
            // The server's masked challenge is combined with the user's vval at length 32. The
            // result seeds LGenerator and is saved in Session so that processM4 can rebuild the
            // same generator.
            String challengeData = Data.XORb16(xorChallenge, crypto.getVval(), 32);
            Session.getInstance().setChallenge(challengeData);
            LGenerator lGen = new LGenerator(challengeData, crypto.getExpo(), crypto.getMod());
            // This getL(40) must stay the first call on the generator, because processM4 discards
            // exactly one getL(40) before it decodes the reply.
            String xorChecksum = Data.XORb16(checksum, lGen.getL(40), 40);

            Integer oldVersion = Session.getInstance().getFileOldVersion();

            // Step 3 keeps the incoming timestamp and UUID instead of making a new timestamp as
            // processM0 does.
            NewMessage m3 = new NewMessage(clientMessage.getQiid(), "QLUP", 3,
                    clientMessage.getTimestamp(), clientMessage.getUUID());
            m3.setMetadata(getMessageMetaData(true));
            UploadMessage messageData = new UploadMessage();
            messageData.setXorChecksum(xorChecksum);
            messageData.setOldVersion(oldVersion != null ? oldVersion : 0);
            // dirId must be a decimal integer string; otherwise parseInt throws and the reply
            // becomes ERUP4004.
            messageData.setDirId(Integer.parseInt(dirId));
            messageData.setFileSize(filesize);
            messageData.setFileName(filename);

            m3.setData(messageData);

            response = new ProtocolMessage("QLUP", m3, State.END_STEP);
        } catch (Exception e) {
            response = ProtocolError.getErrorMessage(clientMessage.getQiid(), ErrorCode.ERUP4004, e);
        }

        return response;
    }

    /**
     * Decodes the server's step-4 reply. A null result means a repository upload is still needed,
     * so the transaction, the Qi address and the repository host and port are unmasked; a non-null
     * result only sets performrepoupload to false. The file id is unmasked in both cases.
     */
    private IProtocolMessage processM4(NewMessage clientMessage) {
        IProtocolMessage response;

        try {
            logger.info(String.format("%s - Processing M4", clientMessage.getQiid()));

            // The challenge saved by processM2 is needed to reproduce its generator sequence, so
            // M2 must have been processed in this flow.
            String challengeStr = Session.getInstance().getChallenge();
            Encrypto crypto = User.getInstance().getCrypto();
            LGenerator lGen = new LGenerator(challengeStr, crypto.getExpo(), crypto.getMod());
            // Skip the mask already used for the checksum in M3
            lGen.getL(40);

            UploadMessage resultData = UploadMessage.decodeData(clientMessage);
            String result = resultData.getResult();

            // Fields are unmasked in a fixed order, each using the next getL segment. The
            // transaction and both ports use masks of length 11, while the names and the file id
            // use masks as long as their decoded buffers.
            if (result == null) {
                String xorTrans = resultData.getXorTransactionBase64();
                byte[] xorBuffer = Base64.decode(xorTrans, Base64.DEFAULT);
                String maskStr = lGen.getL(11);
                String transactionStr = new String(Data.XORBytes(xorBuffer, maskStr.getBytes("UTF-8")), "UTF-8");
                // Parsing and reprinting normalizes the number, e.g. "00042" becomes "42";
                // non-numeric text throws and yields ERUP4005.
                String transaction = String.valueOf(Integer.parseInt(transactionStr));
                String xorQi = resultData.getXorQiBase64();
                byte[] xorQiBuffer = Base64.decode(xorQi, Base64.DEFAULT);
                String qiMaskStr = lGen.getL(xorQiBuffer.length);
                String qiNameStr = new String(Data.XORBytes(xorQiBuffer, qiMaskStr.getBytes("UTF-8")), "UTF-8");
                String xorQiPort =  resultData.getXorQiPortBase64();
                byte[] xorQiPortBuffer = Base64.decode(xorQiPort, Base64.DEFAULT);
                String qiPortMaskStr = lGen.getL(11);
                String qiPortStr = new String(Data.XORBytes(xorQiPortBuffer, qiPortMaskStr.getBytes("UTF-8")), "UTF-8");
                // An empty or zero Qi port leaves qiUrl as the bare name; otherwise the port is
                // appended, e.g. "host" with 5222 gives "host:5222".
                Integer qiPort = qiPortStr.isEmpty() ? 0 : Integer.valueOf(qiPortStr);
                String qiUrl = qiPortStr.isEmpty() || qiPort == 0 ? qiNameStr : String.format("%s:%d", qiNameStr, qiPort);
                String xorRepo = resultData.getXorRepoBase64();
                byte[] xorRepoBuffer = Base64.decode(xorRepo, Base64.DEFAULT);
                String repoMaskStr = lGen.getL(xorRepoBuffer.length);
                String repoNameStr = new String(Data.XORBytes(xorRepoBuffer, repoMaskStr.getBytes("UTF-8")), "UTF-8");
                String xorRepoPort =  resultData.getXorPortBase64();
                byte[] xorRepoPortBuffer = Base64.decode(xorRepoPort, Base64.DEFAULT);
                String repoPortMaskStr = lGen.getL(11);
                String repoPortStr = new String(Data.XORBytes(xorRepoPortBuffer, repoPortMaskStr.getBytes("UTF-8")), "UTF-8");

                // The repository port has no empty-string fallback, so parseInt must succeed.
                // repoUrl is only logged, and the host and port are output separately.
                int repoPort = Integer.parseInt(repoPortStr);
                String repoUrl = String.format("%s:%d", repoNameStr, repoPort);

                logger.info(String.format("Transaction: %s", transaction));
                logger.info(String.format("Qi URL: %s", qiUrl == null ? "null" : qiUrl));
                logger.info(String.format("Repo URL: %s", repoUrl == null ? "null" : repoUrl));
                setOutputParam("transaction", transaction);
                setOutputParam("uploaduuid", clientMessage.getUUID());
                setOutputParam("qirul", qiUrl);
                setOutputParam("repohost", repoNameStr);
                setOutputParam("repoport", repoPort);
                setOutputParam("performrepoupload", true);
            } else {
                setOutputParam("performrepoupload", false);
            }

            // When result is non-null, only the skipped getL(40) comes before this mask; on the
            // repo path, every field above comes first.
            String xorFileId = resultData.getXorFileIdBase64();
            byte[] xorFileIdBuffer = Base64.decode(xorFileId, Base64.DEFAULT);
            String fileIdMaskStr = lGen.getL(xorFileIdBuffer.length);
            String fileIdStr = new String(Data.XORBytes(xorFileIdBuffer, fileIdMaskStr.getBytes("UTF-8")), "UTF-8");
            String fileId = String.valueOf(Integer.parseInt(fileIdStr));

            logger.info(String.format("FileId: %s", fileId));
            setOutputParam("uploadfileid", fileId);
            setOutputParam("aprivacyfile", Session.getInstance().getQuareLioFile());

            logger.info(result == null ? "Qloud Upload completed.  Proceed to Repo Upload." : "Qloud Upload completed.  No need to proceed to Repo Upload.");
            response = new ProtocolMessage("QLUP", State.END_FLOW);
        } catch (Exception e) {
            response = ProtocolError.getErrorMessage(clientMessage.getQiid(), ErrorCode.ERUP4005, e);
        } finally {
            // Runs on success and on error alike, so a repeated step 4 finds no challenge or file
            // in Session.
            clearSessionData();
        }

        return response;
    }

    private void clearSessionData() {
        Session.getInstance().setChallenge(null);
        Session.getInstance().setFileOldVersion(null);
        Session.getInstance().setQuareLioFile(null);
    }
}
