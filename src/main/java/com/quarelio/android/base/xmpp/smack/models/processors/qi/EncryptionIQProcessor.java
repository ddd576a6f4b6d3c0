/*
 * Converts the encryption exchange between NewMessage and QiIQ packets. fromIQ builds the base
 * message, reads its step, and lets dataFromIQ fill an EncryptionMessage from the packet JSON for
 * step 2 or 4. toIQ creates a new query packet and sets the optional id and addresses. It then
 * adds either the error fields or the headers, metadata and the step 1 or 3 data from dataToIQ.
 * Any other step, and any other failure, ends as an IQProcessorException that carries the cause's
 * text.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.EncryptionMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class EncryptionIQProcessor extends BaseQiIQProcessor {

    public EncryptionIQProcessor(String logTag) {
        super(logTag);
    }

    @Override
    public NewMessage fromIQ(QiIQ packet) throws IQProcessorException {
        // Every exception here is rewrapped, including one from dataFromIQ, so the messages nest.
        try {
            String stanzaId = packet.getStanzaId();

            logger.info(String.format("%s - EncryptionIQProcessor: Creating Message", stanzaId));

            // This must run first, because it provides the step that dataFromIQ switches on.
            NewMessage msg = super.fromIQ(packet);
            int currentStep = msg.getStep();

            logger.info(String.format("%s - EncryptionIQProcessor: Creating Encryption Message Payload for step %d", stanzaId, currentStep));
            msg.setData(dataFromIQ(currentStep, packet));

            return msg;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse IQ packet: %s", e.toString()));
        }
    }

    @Override
    public QiIQ toIQ(String id, String from, String to, NewMessage msg, IQ.Type type) throws IQProcessorException {
        try {
            QiIQ packet = new QiIQ("query", "quarelio:protocol:qi");
            packet.setType(type);

            // A null id, from or to just leaves that attribute off the packet.
            if (id != null) {
                packet.setStanzaId(id);
            }

            if (from != null) {
                Jid jidFrom;
                try {
                    // An invalid JID string throws here and is wrapped again by the outer catch.
                    jidFrom = JidCreate.from(from);
                }
                catch (XmppStringprepException e) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }

                packet.setFrom(jidFrom);
            }

            if (to != null) {
                Jid jidTo;
                try {
                    jidTo = JidCreate.from(to);
                }
                catch (XmppStringprepException e) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }

                packet.setTo(jidTo);
            }

            logger.info(String.format("EncryptionIQProcessor: Creating IQ"));

            // A non-empty error string yields an error packet with no headers, metadata or data.
            // An empty string counts as no error.
            if (msg.getError() != null && !msg.getError().isEmpty()) {
                logger.info(String.format("EncryptionIQProcessor: Creating IQ Error Payload"));
                packet.setErr(msg.getError());
                packet.setStackTrace(msg.getStackTrace());
            }
            else {
                int currentStep = msg.getStep();

                // The packet the helper returns is kept and used for the rest of the build.
                packet = headersToIQ(packet, msg);

                logger.info(String.format("EncryptionIQProcessor: Creating IQ Metadata Payload for step %d", currentStep));
                packet.setMetadata(metadataToIQ(msg));

                logger.info(String.format("EncryptionIQProcessor: Creating IQ Data Payload for step %d", currentStep));
                packet.setData(dataToIQ(currentStep, msg));
            }

            return packet;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    protected EncryptionMessage dataFromIQ(int currentStep, QiIQ packet) throws IQProcessorException {
        try {
            // Absent keys leave their fields unset. A value of the wrong JSON type for a String
            // field fails the cast, and with it the whole parse.
            JSONObject data = packet.getData();
            EncryptionMessage encryptionMessage = new EncryptionMessage();

            switch (currentStep) {
                case 2:
                    if (data.has("xorChallenge")) {
                        encryptionMessage.setXorChallenge((String) data.get("xorChallenge"));
                    }
                    if (data.has("xorKPart2")) {
                        encryptionMessage.setXorKPart2((String) data.get("xorKPart2"));
                    }
                    if (data.has("xorKPart4")) {
                        encryptionMessage.setXorKPart4((String) data.get("xorKPart4"));
                    }
                    if (data.has("filesize")) {
                        // Reading through the string form accepts both 2048 and "2048", and each
                        // gives 2048L. A fractional or non-numeric value throws
                        // NumberFormatException.
                        long fileSize = Long.parseLong(String.valueOf(data.get("filesize")));
                        encryptionMessage.setFilesize(fileSize);
                    }
                    break;
                case 4:
                    if (data.has("success")) {
                        // success is read as a string, so a JSON boolean here fails the cast and
                        // the parse.
                        encryptionMessage.setSuccess((String) data.get("success"));
                    }
                    if (data.has("filesize")) {
                        long fileSize = Long.parseLong(String.valueOf(data.get("filesize")));
                        encryptionMessage.setFilesize(fileSize);
                    }
                    break;
                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data from IQ packet: %d", currentStep));
            }

            return encryptionMessage;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString()));
        }
    }

    @Override
    protected JSONObject dataToIQ(int currentStep, NewMessage msg) throws Exception {
        try {
            JSONObject data = new JSONObject();
            // The cast runs before the step check, so data of another type fails even at step 1,
            // which otherwise sends an empty object.
            EncryptionMessage encryptionMessage = (EncryptionMessage) msg.getData();

            switch (currentStep) {
                case 1:
                    break;
                case 3:
                    // Step 3 sends these four keys from the message data.
                    data.put("xorChecksum", encryptionMessage.getXorChecksum());
                    data.put("filename", encryptionMessage.getFilename());
                    data.put("filesize", encryptionMessage.getFilesize());
                    data.put("header", encryptionMessage.getHeader());
                    break;
                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data to IQ packet: %d", currentStep));
            }

            return data;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data to IQ packet: %s", e.toString()));
        }
    }

}
