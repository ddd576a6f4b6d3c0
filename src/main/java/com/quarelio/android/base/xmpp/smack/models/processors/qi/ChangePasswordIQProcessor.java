/*
 * Converts QiIQ packets in the "quarelio:protocol:qi" namespace to and from NewMessage objects
 * whose data is a ChangePasswordMessage. toIQ builds outgoing steps 1 and 3 with headers, metadata
 * and a JSON data object. fromIQ parses incoming steps 2 and 4: the base class reads the headers,
 * then the step's keys are read from the JSON data. A step outside these pairs in either direction
 * ends in an IQProcessorException.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.ChangePasswordMessage;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChangePasswordIQProcessor extends BaseQiIQProcessor {

    public ChangePasswordIQProcessor(String namespace) {
        super(namespace);
    }

    @Override
    public NewMessage fromIQ(QiIQ iq) throws IQProcessorException {
        try {
            String stanzaId = iq.getStanzaId();

            logger.info(String.format("%s - ChangePasswordIQProcessor: Creating Message", stanzaId));
            // The base class fills in the header fields, and the step it reads chooses which JSON
            // keys dataFromIQ extracts.
            NewMessage message = super.fromIQ(iq);
            int step = message.getStep();

            logger.info(String.format("%s - ChangePasswordIQProcessor: Creating ChangePassword Message Payload for step %d", stanzaId, step));
            message.setData(dataFromIQ(step, iq));

            return message;
        } catch (Exception e) {
            // Failures from header parsing and from dataFromIQ are both wrapped again here, so the
            // text of an invalid step is nested twice.
            throw new IQProcessorException(String.format("Failed to parse IQ packet: %s", e.toString()));
        }
    }

    @Override
    public QiIQ toIQ(String stanzaId, String from, String to, NewMessage message, IQ.Type type) throws IQProcessorException {

        try {
            // The element name and namespace are fixed for every packet this processor builds.
            QiIQ iq = new QiIQ("query", "quarelio:protocol:qi");
            iq.setType(type);

            if (stanzaId != null) {
                iq.setStanzaId(stanzaId);
            }

            if (from != null) {
                Jid fromXmppBareJid;
                try {
                    fromXmppBareJid = JidCreate.from(from);
                } catch (XmppStringprepException e) {
                    // The outer catch also wraps this exception, so the caller sees both messages,
                    // one inside the other.
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }
                iq.setFrom(fromXmppBareJid);
            }

            if (to != null) {
                Jid toXmppBareJid;
                try {
                    toXmppBareJid = JidCreate.from(to);
                } catch (XmppStringprepException e) {
                    throw new IQProcessorException(String.format("An error has occurred while preparing Jid from string : %s", e.toString()));
                }
                iq.setTo(toXmppBareJid);
            }

            logger.info(String.format("ChangePasswordIQProcessor: Creating IQ"));

            // A non-empty error string makes this an error packet, which carries only the error
            // and stack trace with no headers, metadata or data. A null error or "" takes the
            // normal path.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("ChangePasswordIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());
                iq.setStackTrace(message.getStackTrace());

            } else {
                int step = message.getStep();

                // Setting up headers
                iq = headersToIQ(iq, message);

                // Setting up metadata

                logger.info(String.format("ChangePasswordIQProcessor: Creating IQ Metadata Payload for step %d", step));
                // The metadata map holds only the metadata fields that are not null.
                iq.setMetadata(metadataToIQ(message));

                logger.info(String.format("ChangePasswordIQProcessor: Creating IQ Data Payload for step %d", step));
                iq.setData(dataToIQ(step, message));
            }

            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    /**
     * Parses Data section that varies depending on the step.
     **/
    protected ChangePasswordMessage dataFromIQ(int step, QiIQ iq) throws IQProcessorException {

        try {
            JSONObject data = iq.getData();
            ChangePasswordMessage message = new ChangePasswordMessage();

            switch (step) {
                case 2:
                    // Each key is optional, and a missing one leaves that field unset. A present
                    // value that is not a String fails the cast and is reported as a parsing
                    // error.
                    if(data.has("xorChallenge")){

                        message.setXorChallenge((String) data.get("xorChallenge"));
                    }
                    if(data.has("ePChallengeold")){

                        message.setePChallengeold((String) data.get("ePChallengeold"));
                    }
                    break;
                // Step 4 carries only hashrv_server, so the other fields of the returned message
                // stay unset.
                case 4:
                    if(data.has("hashrv_server")){

                        message.setHashrv_server((String) data.get("hashrv_server"));
                    }
                    break;

                default:
                    // The catch below wraps this exception, and fromIQ wraps it again.
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data from IQ packet: %d", step));
            }

            return message;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString()));
        }
    }

    /**
     * Parses Data section that varies depending on step, therefore it has to be overridden.
     **/
    @Override
    protected JSONObject dataToIQ(int step, NewMessage message) throws Exception {

        try {
            JSONObject jsonObject = new JSONObject();

            // The cast comes before the switch, so data of another type fails even for step 1.
            // Null data passes the cast and is only dereferenced in step 3.
            ChangePasswordMessage data = (ChangePasswordMessage) message.getData();

            switch (step) {
                // The result is an empty JSONObject, which toIQ still sets as the packet's data.
                case 1:
                    // Step 1 carries no data
                    break;
                case 3:
                    // With org.json, putting a null value removes the key, so any null field is
                    // left out of the step-3 object instead of being sent as null.
                    jsonObject.put("xorRV", data.getXorRV());
                    jsonObject.put("ekPart1", data.getEkPart1());
                    jsonObject.put("eKpart3", data.geteKpart3());
                    jsonObject.put("ePChallengenew", data.getePChallengenew());
                    jsonObject.put("eExpo", data.geteExpo());
                    jsonObject.put("hashRV", data.getHASHRV());
                    break;

                default:
                    // Step 2 and step 4 also fall here, because this method only builds steps 1
                    // and 3.
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data to IQ packet: %d", step));
            }

            return jsonObject;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data to IQ packet: %s", e.toString()));
        }
    }
}
