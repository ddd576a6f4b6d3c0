/*
 * Maps the group-creation exchange between NewMessage objects and QiIQ packets, in both
 * directions. fromIQ lets the base class build the message and read its step, then fills the
 * message data from the packet JSON through dataFromIQ. toIQ builds a new query packet and sets
 * the optional id and addresses, then writes either an error payload or the headers, metadata and
 * step data through dataToIQ. The step number alone picks which fields are read or written, so it
 * must already be present on the packet or message. Each failure leaves these methods as an
 * IQProcessorException that carries only the text of its cause.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.groups.CreateGroupMessage;
import com.quarelio.android.base.xmpp.protocolmessages.groups.GroupContacts;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Converts between QiIQ packets in the "quarelio:protocol:qi" namespace and NewMessage for the
 * group creation exchange. Outgoing data is built only for steps 1 and 3, and incoming data is
 * parsed only for steps 2 and 4. Any other step throws.
 */
public class CreateGroupIQProcessor extends BaseQiIQProcessor {

    public CreateGroupIQProcessor(String logTag) {
        super(logTag);
    }

    @Override
    public NewMessage fromIQ(QiIQ packet) throws IQProcessorException {
        // Any exception inside is rewrapped here, including the IQProcessorException that
        // dataFromIQ throws for an unknown step, so its message ends up nested inside this one's
        // text.
        try {
            String stanzaId = packet.getStanzaId();

            logger.info(String.format("%s - CreateGroupIQProcessor: Creating Message", stanzaId));

            // The base conversion must run first, because the step it reads decides which keys
            // dataFromIQ looks for.
            NewMessage msg = super.fromIQ(packet);
            int currentStep = msg.getStep();

            logger.info(String.format("%s - CreateGroupIQProcessor: Creating CreateGroup Message Payload for step %d", stanzaId, currentStep));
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
            // Each call starts from a new packet, so nothing carries over between conversions.
            QiIQ packet = new QiIQ("query", "quarelio:protocol:qi");
            packet.setType(type);

            // A null id, from or to just leaves that attribute unset on the packet.
            if (id != null) {
                packet.setStanzaId(id);
            }

            if (from != null) {
                Jid jidFrom;
                try {
                    // A string that fails JID preparation stops the build here, and the outer
                    // catch then wraps this exception a second time.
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

            logger.info(String.format("CreateGroupIQProcessor: Creating IQ"));

            // A non-empty error string turns the packet into an error reply: headers, metadata and
            // data are skipped, and the step is never read. An empty string counts as no error.
            if (msg.getError() != null && !msg.getError().isEmpty()) {
                logger.info(String.format("CreateGroupIQProcessor: Creating IQ Error Payload"));
                packet.setErr(msg.getError());
                packet.setStackTrace(msg.getStackTrace());
            }
            else {
                int currentStep = msg.getStep();

                // The helper's return value is kept, so the packet used below is whatever it hands
                // back.
                packet = headersToIQ(packet, msg);

                logger.info(String.format("CreateGroupIQProcessor: Creating IQ Metadata Payload for step %d", currentStep));
                packet.setMetadata(metadataToIQ(msg));

                logger.info(String.format("CreateGroupIQProcessor: Creating IQ Data Payload for step %d", currentStep));
                // Step 1 yields an empty JSON object, and step 3 yields the parsed group JSON.
                packet.setData(dataToIQ(currentStep, msg));
            }

            return packet;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    protected CreateGroupMessage dataFromIQ(int currentStep, QiIQ packet) throws IQProcessorException {
        try {
            // Keys that are absent leave the matching field unset. A value that is present but not
            // a string fails the cast, and the whole parse is then reported as an error.
            JSONObject data = packet.getData();
            CreateGroupMessage createGroupMessage = new CreateGroupMessage();

            String email, qiid, result;

            switch (currentStep) {
                case 2:
                    if (data.has("xorChallenge")) {
                        createGroupMessage.setXorChallenge((String) data.get("xorChallenge"));
                    }
                    break;
                case 4:
                    if (data.has("xorAuthCode")) {
                        createGroupMessage.setXorAuthCode((String) data.get("xorAuthCode"));
                    }
                    // The results value may be one object or an array of objects. For example,
                    // {"email":"a","qiid":"b"} gives a list of one GroupContacts("a", "b", null),
                    // and an array of two objects gives two entries in order. Any other value type
                    // leaves the list empty, but the empty list is still set.
                    if (data.has("results")) {
                        Object objArrayResults = data.get("results");
                        List<GroupContacts> arrayResults = new ArrayList<>();
                        if (objArrayResults instanceof JSONObject) {
                            JSONObject objResult = (JSONObject) objArrayResults;
                            email = objResult.has("email") ? (String) objResult.get("email") : null;
                            qiid = objResult.has("qiid") ? (String) objResult.get("qiid") : null;
                            result = objResult.has("result") ? (String) objResult.get("result") : null;

                            arrayResults.add(
                                    new GroupContacts(email, qiid, result)
                            );
                        }
                        else if (objArrayResults instanceof JSONArray) {
                            JSONArray objArrayResult = (JSONArray) objArrayResults;
                            for (int i = 0; i < objArrayResult.length(); i++) {
                                // An element that is not a JSON object makes getJSONObject throw,
                                // which fails the whole step-4 parse instead of skipping that
                                // element.
                                JSONObject objResult = objArrayResult.getJSONObject(i);

                                email = objResult.has("email") ? (String) objResult.get("email") : null;
                                qiid = objResult.has("qiid") ? (String) objResult.get("qiid") : null;
                                result = objResult.has("result") ? (String) objResult.get("result") : null;

                                arrayResults.add(
                                        new GroupContacts(email, qiid, result)
                                );
                            }
                        }
                        createGroupMessage.setResults(arrayResults);
                    }
                    break;
                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data from IQ packet: %d", currentStep));
            }

            return createGroupMessage;
        }
        catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data from IQ packet: %s", e.toString()));
        }
    }

    @Override
    protected JSONObject dataToIQ(int currentStep, NewMessage msg) throws Exception {
        try {
            // The cast runs before the step check, so even step 1 fails if the message data is
            // some other type.
            CreateGroupMessage createGroupMessage = (CreateGroupMessage) msg.getData();
            JSONObject data = new JSONObject();

            switch (currentStep) {
                case 1:
                    break;
                case 3:
                    String groupJson = createGroupMessage.getJson();
                    // The string from getJson replaces the empty object outright, so its keys are
                    // sent as given. Text that is not valid JSON throws here and is wrapped below.
                    data = new JSONObject(groupJson);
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
