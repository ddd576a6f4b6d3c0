/*
 * Validates Qi protocol IQs in the same way as the chat-invite validator, except that requests
 * must also carry metadata, while responses are checked without it.
 */
package com.quarelio.android.base.xmpp.smack.models.validators;

import com.quarelio.android.base.xmpp.smack.models.exceptions.IQValidatorException;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;

import org.jivesoftware.smack.packet.IQ;

public class QiProtocolIQValidator implements IQValidator<QiIQ> {
    private final String namespace;

    public QiProtocolIQValidator(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public boolean validateIQRequest(QiIQ iq) throws IQValidatorException {
        if (iq.getChildElementNamespace() != namespace) return false;
        // Requests must be set-type, carry no error or stack trace, and have every payload field
        // including metadata; a step of 0 fails.
        return (iq.getType() == IQ.Type.set)
                && (iq.getErr() == null)
                && (iq.getStackTrace() == null)
                && (iq.getQiid() != null)
                && (iq.getAction() != null)
                && (iq.getStep() != 0)
                && (iq.getTimestamp() != null)
                && (iq.getUuid() != null)
                && (iq.getMetadata() != null)
                && (iq.getData() != null);
    }

    @Override
    public boolean validateIQResponse(QiIQ iq) throws IQValidatorException {
        if (iq.getChildElementNamespace() != namespace) return false;
        // Because && binds tighter than ||, an error-type IQ passes on type alone, while a result
        // needs both err and stackTrace, or every payload field except metadata, which is not
        // checked here.
        return (iq.getType() == IQ.Type.error)
                || (iq.getType() == IQ.Type.result)
                && ((iq.getErr() != null) && (iq.getStackTrace() != null)
                    || ((iq.getQiid() != null)
                    && (iq.getAction() != null)
                    && (iq.getStep() != 0)
                    && (iq.getTimestamp() != null)
                    && (iq.getUuid() != null)
                    && (iq.getData() != null)));
    }

    @Override
    public String getNamespace() {
        return this.namespace;
    }

    @Override
    public String getCommand(QiIQ iq) throws IQValidatorException {
        return iq.getAction();
    }
}
