/*
 * Converts upload protocol messages between NewMessage and QiIQ packets, following the same shape
 * as the other Qi processors but parsing sender and recipient into JIDs. The exchange alternates:
 * this side writes steps 1 and 3 and reads steps 2 and 4, and any other step is rejected in either
 * direction. Inbound, the base class supplies the step that selects the fields to read. Outbound,
 * a non-empty error replaces headers, metadata and data.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.sync.upload.UploadMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class QloudUploadIQProcessor extends BaseQiIQProcessor {
    public QloudUploadIQProcessor(String version) {
        super(version);
    }

    @Override
    public NewMessage fromIQ(QiIQ iq) throws IQProcessorException {
        try {
            String id = iq.getStanzaId();
            logger.info(String.format("%s - QloudUploadIQProcessor: Creating Message", id));
            NewMessage message = super.fromIQ(iq);
            int step = message.getStep();
            logger.info(String.format("%s - QloudUploadIQProcessor: Creating Upload Message Payload for step %d", id, step));
            // dataFromIQ throws for any step but 2 and 4, and the catch below wraps that exception
            // once more.
            message.setData(dataFromIQ(step, iq));
            return message;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse IQ packet: %s", e.toString()));
        }
    }

    @Override
    public QiIQ toIQ(String id, String from, String to, NewMessage message, IQ.Type type) throws IQProcessorException {
        try {
            QiIQ iq = new QiIQ("query", "quarelio:protocol:qi");
            iq.setType(type);

            if (id != null) iq.setStanzaId(id);
            if (from != null) {
                try {
                    // A string that JidCreate cannot prepare raises XmppStringprepException. The
                    // resulting IQProcessorException is caught by the outer catch, so the caller
                    // sees "Failed to parse protocol message: " wrapped around this message.
                    iq.setFrom(JidCreate.from(from));
                } catch (XmppStringprepException e) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }
            }
            if (to != null) {
                try {
                    iq.setTo(JidCreate.from(to));
                } catch (XmppStringprepException e) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }
            }

            logger.info(String.format("QloudUploadIQProcessor: Creating IQ"));
            // A null or empty error means a normal packet; otherwise only the error and stack
            // trace are set.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("QloudUploadIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());
                iq.setStackTrace(message.getStackTrace());
            } else {
                int step = message.getStep();

                // Reassigned because headersToIQ hands back the packet to use.
                iq = headersToIQ(iq, message);

                logger.info(String.format("QloudUploadIQProcessor: Creating IQ Metadata Payload for step %d", step));
                iq.setMetadata(metadataToIQ(message));

                logger.info(String.format("QloudUploadIQProcessor: Creating IQ Data Payload for step %d", step));
                iq.setData(dataToIQ(step, message));
            }
            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    protected UploadMessage dataFromIQ(int step, QiIQ iq) throws IQProcessorException {
        try {
            UploadMessage message;

            // If getData returns null, the first has call throws NullPointerException, which is
            // wrapped below.
            JSONObject data = iq.getData();
            message = new UploadMessage();
            switch (step) {
                case 2:
                    // Step 2 reads only the challenge; a missing key leaves it unset.
                    if (data.has("xorChallenge")) {
                        message.setXorChallenge((String) data.get("xorChallenge"));
                    }
                    break;
                // In step 4 each key is optional on its own, so a reply may fill any subset of the
                // fields. A present key with a non-string value fails its cast and aborts the
                // whole parse.
                case 4:
                    if (data.has("result")) {
                        message.setResult((String) data.get("result"));
                    }
                    if (data.has("xorTransactionBase64")) {
                        message.setXorTransactionBase64((String) data.get("xorTransactionBase64"));
                    }
                    if (data.has("xorFileIdBase64")) {
                        message.setXorFileIdBase64((String) data.get("xorFileIdBase64"));
                    }
                    if (data.has("xorQiBase64")) {
                        message.setXorQiBase64((String) data.get("xorQiBase64"));
                    }
                    if (data.has("xorQiPortBase64")) {
                        message.setXorQiPortBase64((String) data.get("xorQiPortBase64"));
                    }
                    if (data.has("xorRepoBase64")) {
                        message.setXorRepoBase64((String) data.get("xorRepoBase64"));
                    }
                    if (data.has("xorPortBase64")) {
                        message.setXorPortBase64((String) data.get("xorPortBase64"));
                    }
                    break;
                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data from IQ packet: %d", step));
            }
            return message;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString()));
        }
    }

    @Override
    protected JSONObject dataToIQ(int step, NewMessage message) throws Exception {
        try {
            JSONObject data = new JSONObject();
            // The cast runs before the switch, so even step 1 needs the payload to be an
            // UploadMessage or null; casting null succeeds, and step 1 never touches the payload.
            UploadMessage payload = (UploadMessage) message.getData();
            switch (step) {
                // Step 1 still returns an empty JSON object, which is set as the packet data.
                case 1:
                    // No payload
                    break;
                case 3:
                    // Step 3 dereferences the payload, so a null payload throws
                    // NullPointerException here. Any getter returning null drops its key, since
                    // JSONObject.put with null removes the mapping.
                    data.put("xorChecksum", payload.getXorChecksum());
                    data.put("fileSize", payload.getFileSize());
                    data.put("fileName", payload.getFileName());
                    data.put("dirId", payload.getDirId());
                    data.put("oldVersion", payload.getOldVersion());
                    break;
                default:
                    // Steps other than 1 and 3 end here, and the exception is caught and wrapped
                    // by the catch below.
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data to IQ packet: %d", step));
            }
            return data;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data to IQ packet: %s", e.toString()));
        }
    }
}
