/*
 * Converts the decryption exchange between NewMessage and QiIQ packets. For incoming packets the
 * base class builds the message first, and the step on that message then picks which keys
 * dataFromIQ copies into a DecryptionMessage. dataFromIQ accepts only steps 2 and 4. Outgoing,
 * toIQ builds a new query packet with an optional id and addresses, then adds either the error
 * fields or the headers, metadata and data from dataToIQ, which accepts only steps 1 and 3. Each
 * failure surfaces as an IQProcessorException that holds the cause's text.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.model.messages.DecryptionMessage;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class DecryptionIQProcessor extends BaseQiIQProcessor {

    public DecryptionIQProcessor(String logTag) {
        super(logTag);
    }

    @Override
    public NewMessage fromIQ(QiIQ packet) throws IQProcessorException {
        // Exceptions from the base conversion or from dataFromIQ are all rewrapped here, which
        // nests their text inside this message.
        try {
            String stanzaId = packet.getStanzaId();

            logger.info(String.format("%s - DecryptionIQProcessor: Creating Message", stanzaId));

            // This runs before dataFromIQ because it supplies the step that selects the keys to
            // read.
            NewMessage msg = super.fromIQ(packet);
            int currentStep = msg.getStep();

            logger.info(String.format("%s - DecryptionIQProcessor: Creating Decryption Message Payload for step %d", stanzaId, currentStep));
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

            // A null id, from or to leaves that attribute unset.
            if (id != null) {
                packet.setStanzaId(id);
            }

            if (from != null) {
                Jid jidFrom;
                try {
                    // A string that fails JID preparation throws here, and the outer catch wraps
                    // it a second time.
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

            logger.info(String.format("DecryptionIQProcessor: Creating IQ"));

            // An error string that is not empty makes this an error packet, and headers, metadata
            // and data are then left out. An empty string is treated as no error.
            if (msg.getError() != null && !msg.getError().isEmpty()) {
                logger.info(String.format("DecryptionIQProcessor: Creating IQ Error Payload"));
                packet.setErr(msg.getError());
                packet.setStackTrace(msg.getStackTrace());
            }
            else {
                int currentStep = msg.getStep();

                // The packet returned by the helper replaces the local one before metadata and
                // data are added.
                packet = headersToIQ(packet, msg);

                logger.info(String.format("DecryptionIQProcessor: Creating IQ Metadata Payload for step %d", currentStep));
                packet.setMetadata(metadataToIQ(msg));

                logger.info(String.format("DecryptionIQProcessor: Creating IQ Data Payload for step %d", currentStep));
                packet.setData(dataToIQ(currentStep, msg));
            }

            return packet;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    protected DecryptionMessage dataFromIQ(int currentStep, QiIQ packet) throws IQProcessorException {
        try {
            // Missing keys leave the matching field at its default. A string field that holds a
            // non-string value fails the cast, and with it the whole parse.
            JSONObject data = packet.getData();
            DecryptionMessage decryptionMessage = new DecryptionMessage();

            switch (currentStep) {
                case 2:
                    if (data.has("xorChallenge")) {
                        decryptionMessage.setXorChallenge((String) data.get("xorChallenge"));
                    }
                    if (data.has("readOnly")) {
                        // The value is read through its string form, so a JSON number and a
                        // numeric string both parse: 1 and "1" both give 1. A value such as "true"
                        // or 1.5 throws NumberFormatException and fails the parse.
                        int readOnly = Integer.parseInt(String.valueOf(data.get("readOnly")));
                        decryptionMessage.setReadOnly(readOnly);
                    }
                    if (data.has("isOwner")) {
                        int isOwner = Integer.parseInt(String.valueOf(data.get("isOwner")));
                        decryptionMessage.setIsOwner(isOwner);
                    }
                    break;
                case 4:
                    // Step 4 reads the key parts and the header, and it also repeats the readOnly
                    // and isOwner parsing from step 2.
                    if (data.has("xorKPart1")) {
                        decryptionMessage.setXorKPart1((String) data.get("xorKPart1"));
                    }
                    if (data.has("xorKPart2")) {
                        decryptionMessage.setXorKPart2((String) data.get("xorKPart2"));
                    }
                    if (data.has("xorKPart4")) {
                        decryptionMessage.setXorKPart4((String) data.get("xorKPart4"));
                    }
                    if (data.has("header")) {
                        decryptionMessage.setHeader((String) data.get("header"));
                    }
                    if (data.has("readOnly")) {
                        int readOnly = Integer.parseInt(String.valueOf(data.get("readOnly")));
                        decryptionMessage.setReadOnly(readOnly);
                    }
                    if (data.has("isOwner")) {
                        int isOwner = Integer.parseInt(String.valueOf(data.get("isOwner")));
                        decryptionMessage.setIsOwner(isOwner);
                    }
                    break;
                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data from IQ packet: %d", currentStep));
            }

            return decryptionMessage;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString()));
        }
    }

    @Override
    protected JSONObject dataToIQ(int currentStep, NewMessage msg) throws Exception {
        try {
            // Step 1 sends this empty object unchanged.
            JSONObject data = new JSONObject();
            // The cast happens before the step is checked, so data of another type fails even for
            // step 1.
            DecryptionMessage decryptionMessage = (DecryptionMessage) msg.getData();

            switch (currentStep) {
                case 1:
                    break;
                case 3:
                    // Step 3 sends exactly these three keys, taken from the message data as it
                    // stands.
                    data.put("xorChecksum", decryptionMessage.getXorChecksum());
                    data.put("readOnly", decryptionMessage.getReadOnly());
                    data.put("isOwner", decryptionMessage.getIsOwner());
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
