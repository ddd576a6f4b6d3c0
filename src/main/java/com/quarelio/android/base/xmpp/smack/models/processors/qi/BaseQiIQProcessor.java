/*
 * Base for processors that turn QiIQ packets into NewMessage objects and back. fromIQ copies the
 * header fields qiid, action, step, timestamp and uuid into a new message, and subclasses call it
 * before adding their step-specific payload. For output, a subclass implements the five-argument
 * toIQ and fills the packet with headersToIQ, metadataToIQ and its own dataToIQ. The two shorter
 * toIQ overloads only supply that method's addressing arguments.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.qi;

import com.quarelio.android.base.xmpp.protocolmessages.MessageMetadata;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.models.exceptions.IQProcessorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public abstract class BaseQiIQProcessor implements QiIQProcessor {

    /**
     * The logger is named after the runtime subclass, so its log entries show which processor
     * wrote them.
     */
    protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());

    protected final String namespace;

    protected BaseQiIQProcessor(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Reads the received IQ and parses the headers; the parsing of the Data section is delegated to the specific implementation.
     **/
    @Override
    public NewMessage fromIQ(QiIQ iq) throws IQProcessorException {

        try {
            String stanzaId = iq.getStanzaId();
            String action = iq.getAction();
            int step = iq.getStep();

            logger.info(String.format("%s - Action :: %s", stanzaId, action));
            logger.info(String.format("%s - Step :: %d", stanzaId, step));

            // Creating a new message of this specific action type.
            NewMessage message = new NewMessage(iq.getQiid(), action, step, iq.getTimestamp(), iq.getUuid());

            return message;
        } catch (Exception e) {
            // Any runtime failure while reading the headers reaches the caller as an
            // IQProcessorException.
            throw new IQProcessorException(String.format("Unknown error: %s", e.toString()));
        }
    }

    @Override
    public QiIQ toIQ(NewMessage message, IQ.Type type) throws IQProcessorException {
        // All three addressing arguments are null, so this call leaves the packet without a stanza
        // id, sender or recipient.
        return toIQ(null, null, null, message, type);
    }

    @Override
    public QiIQ toIQ(QiIQ iq, NewMessage message, IQ.Type type) throws IQProcessorException {
        // Builds a reply that reuses the incoming stanza id and swaps to and from, so the answer
        // goes back to the sender. There is no try here, so a null to or from on the incoming
        // packet throws NullPointerException directly.
        return toIQ(iq.getStanzaId(), iq.getTo().toString(), iq.getFrom().toString(), message, type);
    }

    /**
     * Sets IQ headers out of NewMessage instance data.
     **/
    protected QiIQ headersToIQ(QiIQ iq, NewMessage message) {
        iq.setQiid(message.getQiid());
        // The action is upper-cased on the way out, so "changepassword" becomes "CHANGEPASSWORD".
        // A null action throws NullPointerException.
        iq.setAction(message.getAction().toUpperCase());
        iq.setStep(message.getStep());
        iq.setTimestamp(message.getTimestamp());
        iq.setUuid(message.getUUID());

        // It returns the same packet it was given, which lets subclasses reassign or chain the
        // result.
        return iq;
    }

    /**
     * Parses Metadata section and is the same for every NewMessage under this package.
     **/
    protected Map<String, Object> metadataToIQ(NewMessage message) throws IQProcessorException {

        try {
            Map<String, Object> map = new HashMap<>();
            // The metadata must be a MessageMetadata. Another type, or null metadata once its
            // getters are called, is wrapped as an IQProcessorException below.
            MessageMetadata metadata = (MessageMetadata) message.getMetadata();

            String coreVer = metadata.getCoreVer();
            String cHostName = metadata.getcHostName();
            String cHostVer = metadata.getcHostVer();
            String clientName = metadata.getClientName();
            String clientVer = metadata.getClientVer();
            String deviceUID = metadata.getDeviceUID();
            String deviceName = metadata.getDeviceName();
            String deviceOS = metadata.getDeviceOS();
            String deviceArch = metadata.getDeviceArch();
            String info = metadata.getInfo();

            // Only non-null fields become entries. For example, a message with just coreVer and
            // deviceOS set gives a two-entry map, and one with none set gives an empty map.
            if (coreVer != null)
                map.put("coreVer", coreVer);
            if (cHostName != null)
                map.put("cHostName", cHostName);
            if (cHostVer != null)
                map.put("cHostVer", cHostVer);
            if (clientName != null)
                map.put("clientName", clientName);
            if (clientVer != null)
                map.put("clientVer", clientVer);
            if (deviceUID != null)
                map.put("deviceUID", deviceUID);
            if (deviceName != null)
                map.put("deviceName", deviceName);
            if (deviceOS != null)
                map.put("deviceOS", deviceOS);
            if (deviceArch != null)
                map.put("deviceArch", deviceArch);
            if (info != null)
                map.put("info", info);

            return map;

        } catch (Exception e) {
            throw new IQProcessorException(String.format("An error has occurred parsing protocol message metadata to IQ packet: %s", e.toString()));
        }
    }

    /**
     * Parses Data section that varies depending on step, therefore it has to be overridden.
     **/
    protected abstract JSONObject dataToIQ(int step, NewMessage message) throws Exception;

    @Override
    public abstract QiIQ toIQ(String stanzaId, String from, String to, NewMessage message, IQ.Type type) throws IQProcessorException;
}
