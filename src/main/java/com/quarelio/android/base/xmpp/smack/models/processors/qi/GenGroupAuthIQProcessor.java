/*
 * Converts the group-auth generation exchange between NewMessage and QiIQ packets. For incoming
 * packets the base class builds the message, and its step decides which single key dataFromIQ
 * copies into a GenGroupAuthMessage: xorChallenge at step 2 or xorAuthCode at step 4. Outgoing,
 * toIQ builds a new query packet with an optional id and addresses. It then adds either the error
 * fields or the headers, metadata and data from dataToIQ, which sends nothing for step 1 and the
 * two group fields for step 3. Any other step, or any failure, ends as an IQProcessorException
 * with the cause's text.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.groups.GenGroupAuthMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class GenGroupAuthIQProcessor extends BaseQiIQProcessor {

    public GenGroupAuthIQProcessor(String logTag) {
        super(logTag);
    }

    @Override
    public NewMessage fromIQ(QiIQ packet) throws IQProcessorException {
        // Everything is rewrapped here, including an unknown-step error from dataFromIQ, with the
        // cause's text nested inside.
        try {
            String stanzaId = packet.getStanzaId();

            logger.info(String.format("%s - GenGroupAuthIQProcessor: Creating Message", stanzaId));

            // This runs first because its step decides what dataFromIQ reads.
            NewMessage msg = super.fromIQ(packet);
            int currentStep = msg.getStep();

            logger.info(String.format("%s - GenGroupAuthIQProcessor: Creating GenGroupAuth Message Payload for step %d", stanzaId, currentStep));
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
                    // An invalid JID string throws here, and the outer catch wraps it again.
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

            logger.info(String.format("GenGroupAuthIQProcessor: Creating IQ"));

            // A non-empty error string gives an error packet with no headers, metadata or data. An
            // empty string is treated as no error.
            if (msg.getError() != null && !msg.getError().isEmpty()) {
                logger.info(String.format("GenGroupAuthIQProcessor: Creating IQ Error Payload"));
                packet.setErr(msg.getError());
                packet.setStackTrace(msg.getStackTrace());
            }
            else {
                int currentStep = msg.getStep();

                // The packet returned by the helper is the one carried forward.
                packet = headersToIQ(packet, msg);

                logger.info(String.format("GenGroupAuthIQProcessor: Creating IQ Metadata Payload for step %d", currentStep));
                packet.setMetadata(metadataToIQ(msg));

                logger.info(String.format("GenGroupAuthIQProcessor: Creating IQ Data Payload for step %d", currentStep));
                packet.setData(dataToIQ(currentStep, msg));
            }

            return packet;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    protected GenGroupAuthMessage dataFromIQ(int currentStep, QiIQ packet) throws IQProcessorException {
        try {
            // A missing key leaves its field unset. A non-string value fails the cast, and with it
            // the whole parse.
            JSONObject data = packet.getData();
            GenGroupAuthMessage genGroupAuthMessage = new GenGroupAuthMessage();

            switch (currentStep) {
                case 2:
                    if (data.has("xorChallenge")) {
                        genGroupAuthMessage.setXorChallenge((String) data.get("xorChallenge"));
                    }
                    break;
                case 4:
                    if (data.has("xorAuthCode")) {
                        genGroupAuthMessage.setXorAuthCode((String) data.get("xorAuthCode"));
                    }
                    break;
                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data from IQ packet: %d", currentStep));
            }

            return genGroupAuthMessage;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString()));
        }
    }

    @Override
    protected JSONObject dataToIQ(int currentStep, NewMessage msg) throws Exception {
        try {
            JSONObject data = new JSONObject();
            // The cast comes before the step check, so data of another type fails even for step 1.
            GenGroupAuthMessage genGroupAuthMessage = (GenGroupAuthMessage) msg.getData();

            switch (currentStep) {
                case 1:
                    break;
                case 3:
                    // Step 3 sends exactly these two keys, taken as the message data returns them,
                    // while step 1 sends the empty object.
                    data.put("xorGroupName", genGroupAuthMessage.getXorGroupName());
                    data.put("invalidateOldCode", genGroupAuthMessage.getInvalidateOldCode());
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
