/*
 * Carries a NewMessage as the payload of a TCPRequest, passing the endpoint to the superclass and
 * producing JSON by delegating to the wrapped message.
 */
package com.quarelio.android.base.xmpp.smack.services.model.messages;

import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;

public class RepoRequest extends TCPRequest {
    private String endpoint;
    private NewMessage message;

    public RepoRequest(String endpoint) {
        super(endpoint);
    }

    public RepoRequest(NewMessage message) {
        super();
        this.message = message;
    }

    public RepoRequest(String endpoint, NewMessage message) {
        super(endpoint);
        this.message = message;
    }

    @Override
    public Object getPayload() {
        return this.message;
    }

    @Override
    public void setPayload(Object payload) {
        // Any payload other than a NewMessage fails this cast with ClassCastException, while null
        // is stored as is.
        this.message = (NewMessage) payload;
    }

    @Override
    public String getJson() {
        return message.getJson();
    }
}
