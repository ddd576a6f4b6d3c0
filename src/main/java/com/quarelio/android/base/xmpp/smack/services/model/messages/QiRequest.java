/*
 * Wraps a NewMessage as the payload of a TCPRequest; the endpoint is passed to the superclass, and
 * getJson serializes through the message's own getJson.
 */
package com.quarelio.android.base.xmpp.smack.services.model.messages;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;

public class QiRequest extends TCPRequest {
    private String endpoint;
    private NewMessage message;

    public QiRequest(String endpoint) {
        super(endpoint);
    }

    public QiRequest(NewMessage message) {
        super();
        this.message = message;
    }

    public QiRequest(String endpoint, NewMessage message) {
        super(endpoint);
        this.message = message;
    }

    @Override
    public Object getPayload() {
        return this.message;
    }

    @Override
    public void setPayload(Object payload) {
        // The cast throws ClassCastException for any payload that is not a NewMessage; null passes
        // the cast and is stored.
        this.message = (NewMessage) payload;
    }

    @Override
    public String getJson() {
        return message.getJson();
    }
}
