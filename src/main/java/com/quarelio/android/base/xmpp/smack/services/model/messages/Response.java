/*
 * Contract for a reply that holds an error string, an untyped payload and a stack-trace string.
 */
package com.quarelio.android.base.xmpp.smack.services.model.messages;

public interface Response {
    String getError();

    void setError(String error);

    Object getPayload();

    void setPayload(Object payload);

    String getStackTrace();

    void setStackTrace(String stackTrace);
}
