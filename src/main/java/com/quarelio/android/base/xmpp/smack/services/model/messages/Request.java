/*
 * Contract for an outgoing message: an endpoint string plus an untyped payload.
 */
package com.quarelio.android.base.xmpp.smack.services.model.messages;

public interface Request {
    String getEndpoint();

    void setEndpoint(String endpoint);

    Object getPayload();

    void setPayload(Object payload);
}
