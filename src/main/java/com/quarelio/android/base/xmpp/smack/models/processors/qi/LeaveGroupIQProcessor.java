/*
 * Translates between QiIQ packets and NewMessage objects for the group-leave exchange, carrying a
 * LeaveGroupMessage as data. fromIQ lets the base class read the envelope and step, then parses
 * received steps 2 and 4. toIQ sets the addressing and then either an error payload or headers,
 * metadata and the data of sent steps 1 and 3. Step 3 carries the group name together with a list
 * of contacts, each described by an email, a qiid or both.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.groups.GroupContacts;
import com.quarelio.android.base.xmpp.protocolmessages.groups.LeaveGroupMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class LeaveGroupIQProcessor extends BaseQiIQProcessor {
    public LeaveGroupIQProcessor(String name) {
        super(name);
    }

    /**
     * Because the base parse supplies the step, it has to run before dataFromIQ. Every exception
     * is wrapped again with "Failed to parse IQ packet".
     */
    @Override
    public NewMessage fromIQ(QiIQ iq) throws IQProcessorException {
        try {
            String stanzaId = iq.getStanzaId();
            logger.info(String.format("%s - LeaveGroupIQProcessor: Creating Message", stanzaId));
            NewMessage message = super.fromIQ(iq);
            int step = message.getStep();
            logger.info(String.format("%s - LeaveGroupIQProcessor: Creating LeaveGroup Message Payload for step %d", stanzaId, step));
            message.setData(dataFromIQ(step, iq));

            return message;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse IQ packet: %s", e.toString()));
        }
    }

    /**
     * A null stanzaId, from or to leaves that attribute unset. A Jid string that stringprep
     * rejects throws IQProcessorException, and the outer catch wraps it again.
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

            logger.info(String.format("LeaveGroupIQProcessor: Creating IQ"));
            // When the error is non-empty, only the error and stack trace are sent. Headers,
            // metadata and data are skipped, so the step is never validated for an error reply.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("LeaveGroupIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());

                iq.setStackTrace(message.getStackTrace());
            } else {
                int step = message.getStep();
                iq = this.headersToIQ(iq, message);
                logger.info(String.format("LeaveGroupIQProcessor: Creating IQ Metadata Payload for step %d", step));
                iq.setMetadata(metadataToIQ(message));
                logger.info(String.format("LeaveGroupIQProcessor: Creating IQ Data Payload for step %d", step));
                iq.setData(dataToIQ(step, message));
            }

            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    /**
     * Accepts only received steps: step 2 gives xorChallenge and step 4 gives result. Missing keys
     * leave fields unset, a non-String value fails its cast, and any other step throws. All of
     * these are wrapped again by the catch below.
     */
    protected LeaveGroupMessage dataFromIQ(int step, QiIQ iq) throws IQProcessorException {
        try {
            JSONObject dataJson = iq.getData();
            LeaveGroupMessage mpData = new LeaveGroupMessage();

            switch (step) {
                case 2:
                    if (dataJson.has("xorChallenge")) {
                        mpData.setXorChallenge((String) dataJson.get("xorChallenge"));
                    }
                    break;
                case 4:
                    if (dataJson.has("result")) {
                        mpData.setResult((String) dataJson.get("result"));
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
     * Step 1 returns an empty object. The cast runs before the switch, so every step requires
     * LeaveGroupMessage data.
     */
    @Override
    protected JSONObject dataToIQ(int step, NewMessage message) throws Exception {
        try {
            JSONObject dataJson = new JSONObject();
            LeaveGroupMessage mpData = (LeaveGroupMessage) message.getData();
            switch (step) {
                case 3:
                    // org.json drops a key whose value is null, so a null group name leaves
                    // xorGroupName out of the object.
                    dataJson.put("xorGroupName", mpData.getXorGroupName());
                    JSONArray contactsJson = new JSONArray();
                    // Contacts keep the list's order in the array. An empty list still sends
                    // "contacts" as an empty array.
                    for (GroupContacts contact: mpData.getContacts()) {
                        JSONObject contactJson = new JSONObject();
                        String email = contact.getEmail();
                        String qiid = contact.getQiid();
                        // Each field is added only when non-null. A contact with both fields null
                        // becomes {}, and one with only a qiid becomes {"qiid": ...}.
                        if (email != null) {
                            contactJson.put("email", email);
                        }
                        if (qiid != null) {
                            contactJson.put("qiid", qiid);
                        }
                        // The contact object is appended even when it has no fields, so the array
                        // length always equals the number of contacts.
                        contactsJson.put(contactJson);
                    }
                    dataJson.put("contacts", contactsJson);
                    break;
                case 1:
                    //Nothing to do here
                    break;
                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data to IQ packet: %d", step));
            }


            return dataJson;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data to IQ packet: %s", e.toString()));
        }
    }
}
