/*
 * Checks chat-invite IQs for the fields each direction needs. Requests must be set-type with a
 * full payload and no error. Responses must be error-type, or result-type with either an error
 * pair or a payload. The action string also serves as the command.
 */
package com.quarelio.android.base.xmpp.smack.models.validators;

import com.quarelio.android.base.xmpp.smack.models.exceptions.IQValidatorException;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

import org.jivesoftware.smack.packet.IQ;

public class ChatIQValidator implements IQValidator<ChatIQ> {
    private final String namespace;

    public ChatIQValidator(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public boolean validateIQRequest(ChatIQ iq) throws IQValidatorException {
        if (iq.getChildElementNamespace() != namespace) return false;
        // A step of 0, the int default, fails the request, so senders must set a nonzero step.
        return (iq.getType() == IQ.Type.set)
                && (iq.getErr() == null)
                && (iq.getStackTrace() == null)
                && (iq.getQiid() != null)
                && (iq.getAction() != null)
                && (iq.getStep() != 0)
                && (iq.getTimestamp() != null)
                && (iq.getUuid() != null)
                && (iq.getData() != null);
    }

    @Override
    public boolean validateIQResponse(ChatIQ iq) throws IQValidatorException {
        if (iq.getChildElementNamespace() != namespace) return false;
        // Because && binds tighter than ||, any error-type IQ passes on type alone, while a result
        // passes with both err and stackTrace set, or with every payload field set.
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
    public String getCommand(ChatIQ iq) throws IQValidatorException {
        return iq.getAction();
    }
}
