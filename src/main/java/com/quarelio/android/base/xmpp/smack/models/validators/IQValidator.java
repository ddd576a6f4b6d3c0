/*
 * Contract for checks on one namespace: separate request and response validation, the namespace
 * served, and reading the command out of an IQ.
 */
package com.quarelio.android.base.xmpp.smack.models.validators;

import com.quarelio.android.base.xmpp.smack.models.exceptions.IQValidatorException;

import org.jivesoftware.smack.packet.IQ;

public interface IQValidator<T extends IQ> {

    boolean validateIQRequest(T iq) throws IQValidatorException;
    boolean validateIQResponse(T iq) throws IQValidatorException;
    String getNamespace();
    String getCommand(T iq) throws IQValidatorException;
}
