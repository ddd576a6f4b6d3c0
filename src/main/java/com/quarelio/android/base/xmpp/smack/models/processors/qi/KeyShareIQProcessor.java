/*
 * Translates between QiIQ packets and NewMessage objects for the key-share exchange, carrying a
 * ShareV2Message as data. fromIQ lets the base class read the envelope and step, then decodes the
 * data of received steps 2 and 4. toIQ sets the addressing and then either an error payload or
 * headers, metadata and the data of sent steps 1 and 3. In step 4 the shares arrive as one object
 * or as an array, and each one becomes a ShareV2Pairing added to the message.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.ShareV2Message;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.ShareV2Pairing;
import com.quarelio.android.base.xmpp.smack.model.FileInfo;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class KeyShareIQProcessor extends BaseQiIQProcessor {
    public KeyShareIQProcessor(String name) {
        super(name);
    }

    /**
     * Errors from the base parse or from dataFromIQ are wrapped again with "Failed to parse IQ
     * packet", so the original cause appears nested in the message text.
     */
    @Override
    public NewMessage fromIQ(QiIQ iq) throws IQProcessorException {
        try {
            String stanzaId = iq.getStanzaId();
            logger.info(String.format("%s - KeyShareIQProcessor: Creating Message", stanzaId));
            NewMessage message = super.fromIQ(iq);
            int step = message.getStep();
            logger.info(String.format("%s - KeyShareIQProcessor: Creating KeyShare Message Payload for step %d", stanzaId, step));
            message.setData(this.dataFromIQ(step, iq));

            return message;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse IQ packet: %s", e.toString()));
        }
    }

    /**
     * A null stanzaId, from or to leaves that attribute unset. A Jid string that cannot be
     * prepared throws IQProcessorException, and the outer catch wraps it once more.
     */
    @Override
    public QiIQ toIQ(String stanzaId, String from, String to, NewMessage message, IQ.Type type) throws IQProcessorException {
        try {
            QiIQ iq = new QiIQ("query","quarelio:protocol:qi");
            iq.setType(type);
            if (stanzaId != null) {
                iq.setStanzaId(stanzaId);
            }
            if (from != null) {
                Jid fromjid;
                try {
                    fromjid = JidCreate.from(from);
                } catch (XmppStringprepException ex) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", ex.toString()));
                }
                iq.setFrom(fromjid);
            }
            if (to != null) {
                Jid tojid;
                try {
                    tojid = JidCreate.from(to);
                } catch (XmppStringprepException ex) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", ex.toString()));
                }
                iq.setTo(tojid);
            }

            logger.info(String.format("KeyShareIQProcessor: Creating IQ"));
            // When an error text is present, only it and the stack trace are sent. Headers,
            // metadata and data are skipped, so the step check in dataToIQ never runs for an error
            // reply.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("KeyShareIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());

                iq.setStackTrace(message.getStackTrace());
            } else {
                int step = message.getStep();
                // Metadata and data are set on the packet that headersToIQ returns.
                iq = this.headersToIQ(iq, message);
                logger.info(String.format("KeyShareIQProcessor: Creating IQ Metadata Payload for step %d", step));
                iq.setMetadata(this.metadataToIQ(message));
                logger.info(String.format("KeyShareIQProcessor: Creating IQ Data Payload for step %d", step));
                iq.setData(this.dataToIQ(step, message));
            }

            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    /**
     * Parses only the steps this side receives: step 2 gives the challenge and step 4 gives the
     * share results. If a top-level key is absent, the message stays empty instead of failing. Any
     * other step throws, and that exception is wrapped again by the catch below.
     */
    protected ShareV2Message dataFromIQ(int step, QiIQ iq) throws IQProcessorException {
        try {
            JSONObject dataJson = iq.getData();
            ShareV2Message mpData = new ShareV2Message();

            switch (step) {
                case 2:
                    if (dataJson.has("xorChallenge")) {
                        mpData.setXorChallenge((String) dataJson.get("xorChallenge"));
                    }
                    break;
                case 4:
                    if (dataJson.has("shares")) {
                        // The value is either a single share object or an array of them. Both
                        // produce the same pairing shape, and any other type, such as a plain
                        // string, is rejected below.
                        Object sharesValue = dataJson.get("shares");
                        if (sharesValue instanceof JSONObject) {
                            JSONObject shareJson = (JSONObject) sharesValue;
                            // id goes through String.valueOf before parseInt, so a number 7 and a
                            // string "7" both give 7, while "7a" throws NumberFormatException. id
                            // and result are required, because org.json's get throws when a key is
                            // missing.
                            final ShareV2Pairing shareV2Pairing = new ShareV2Pairing(Integer.parseInt(String.valueOf(shareJson.get("id"))), (String) shareJson.get("result"));
                            // fileInfo is optional and is ignored unless it is an object. When
                            // present, both filename and link must exist, and each is converted
                            // with String.valueOf.
                            if (shareJson.has("fileInfo")) {
                                final Object fileInfoObj = shareJson.get("fileInfo");
                                if (fileInfoObj instanceof JSONObject) {
                                    JSONObject fileInfoJson = (JSONObject) fileInfoObj;
                                    shareV2Pairing.setFileInfo(new FileInfo(String.valueOf(fileInfoJson.get("filename")), String.valueOf(fileInfoJson.get("link"))));
                                }
                            }
                            mpData.addShare(shareV2Pairing);
                        } else {
                            if (sharesValue instanceof JSONArray) {
                                JSONArray sharesJson = (JSONArray) sharesValue;
                                // Pairings are added in array order. An element that is not an
                                // object makes getJSONObject throw, which fails the whole parse
                                // rather than skipping that element.
                                for (int j = 0; j < sharesJson.length(); j++) {
                                    JSONObject shareJson = sharesJson.getJSONObject(j);
                                    final ShareV2Pairing shareV2Pairing = new ShareV2Pairing(Integer.parseInt(String.valueOf(shareJson.get("id"))), (String) shareJson.get("result"));
                                    if (shareJson.has("fileInfo")) {
                                        final Object fileInfoObj = shareJson.get("fileInfo");
                                        if (fileInfoObj instanceof JSONObject) {
                                            JSONObject fileInfoJson = (JSONObject) fileInfoObj;
                                            shareV2Pairing.setFileInfo(new FileInfo(String.valueOf(fileInfoJson.get("filename")), String.valueOf(fileInfoJson.get("link"))));
                                        }
                                    }
                                    mpData.addShare(shareV2Pairing);
                                }
                            } else {
                                throw new IQProcessorException("Cannot parse data due to malformed share pairings");
                            }
                        }
                    }

                    break;
                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data from IQ packet: %d", step));
            }

            return mpData;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString()));
        }
    }

    /**
     * Step 3 sends the text from getJson parsed back into a JSONObject, so that text must be a
     * valid JSON object or the call fails. Step 1 falls through to an empty object. The cast runs
     * before the switch, so even step 1 needs ShareV2Message data.
     */
    @Override
    protected JSONObject dataToIQ(int step, NewMessage message) throws Exception {
        try {
            ShareV2Message mpData = (ShareV2Message) message.getData();
            switch (step) {
                case 3:
                    String mpJson = mpData.getJson();
                    return new JSONObject(mpJson);
                case 1:
                    //Nothing to do here
                    break;

                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data to IQ packet: %d", step));
            }

            return new JSONObject();
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data to IQ packet: %s", e.toString()));
        }
    }
}
