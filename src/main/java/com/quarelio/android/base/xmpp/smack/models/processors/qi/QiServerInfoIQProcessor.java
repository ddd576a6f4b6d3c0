/*
 * Converts server-info protocol messages between NewMessage and QiIQ packets. Inbound, the base
 * class builds the message from the packet, and the step it reports picks which data fields are
 * read. Outbound, a query packet in the quarelio:protocol:qi namespace gets either an error
 * payload or headers, metadata and step data. Only step 2 is read and only step 1 is written, and
 * every failure is rethrown as IQProcessorException carrying just the cause's text.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.test.QiServerInfoMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class QiServerInfoIQProcessor extends BaseQiIQProcessor {
    public QiServerInfoIQProcessor(String version) {
        super(version);
    }

    @Override
    public NewMessage fromIQ(QiIQ iq) throws IQProcessorException {
        try {
            String id = iq.getStanzaId();
            logger.info(String.format("%s - QiServerInfoIQProcessor: Creating Message", id));
            // The step must come from the message the base class built, since dataFromIQ uses it
            // to choose the fields to read.
            NewMessage message = super.fromIQ(iq);
            int step = message.getStep();
            logger.info(String.format("%s - QiServerInfoIQProcessor: Creating QiServerInfo Message Payload for step %d", id, step));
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
            if (from != null) iq.setFrom(from);
            if (to != null) iq.setTo(to);

            logger.info(String.format("QiServerInfoIQProcessor: Creating IQ"));
            // A non-empty error wins: the packet then carries only the error and stack trace
            // beside type, id and addresses, with no headers or data. An empty string counts as no
            // error.
            if (message.getError() != null && !message.getError().isEmpty()) {
                logger.info(String.format("QiServerInfoIQProcessor: Creating IQ Error Payload"));
                iq.setErr(message.getError());
                iq.setStackTrace(message.getStackTrace());
            } else {
                int step = message.getStep();

                // headersToIQ returns the packet to keep, so the result is reassigned.
                iq = headersToIQ(iq, message);

                logger.info(String.format("QiServerInfoIQProcessor: Creating IQ Metadata Payload for step %d", step));
                iq.setMetadata(metadataToIQ(message));

                logger.info(String.format("QiServerInfoIQProcessor: Creating IQ Data Payload for step %d", step));
                iq.setData(dataToIQ(step, message));
            }
            return iq;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("Failed to parse protocol message: %s", e.toString()));
        }
    }

    protected QiServerInfoMessage dataFromIQ(int step, QiIQ iq) throws IQProcessorException {
        try {
            QiServerInfoMessage message;

            // If getData returns null, data.has throws NullPointerException, which the catch below
            // turns into IQProcessorException.
            JSONObject data = iq.getData();
            message = new QiServerInfoMessage();
            switch (step) {
                case 2:
                    if (data.has("version")) {
                        // A missing version leaves the field unset; a non-string value fails the
                        // cast and is wrapped below.
                        message.setVersion((String) data.get("version"));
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
            QiServerInfoMessage payload = (QiServerInfoMessage) message.getData();
            switch (step) {
                case 1:
                    // If the test input is null, JSONObject.put removes the key, so the packet
                    // omits it.
                    data.put("testInput", payload.getTestInput());
                    break;
                default:
                    throw new IQProcessorException(String.format("Invalid step parsing protocol message data to IQ packet: %d", step));
            }
            return data;
        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message data to IQ packet: %s", e.toString()));
        }
    }
}
