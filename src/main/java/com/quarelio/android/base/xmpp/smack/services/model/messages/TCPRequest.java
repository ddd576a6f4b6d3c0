package com.quarelio.android.base.xmpp.smack.services.model.messages;

/**
 * A request to a service endpoint; subclasses hold the payload and write it as JSON.
 */
public abstract class TCPRequest implements Request {
    private String endpoint;

    public TCPRequest() {
    }

    public TCPRequest(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public String getEndpoint() { return endpoint; }

    @Override
    public void setEndpoint(String endpoint) { this.endpoint = endpoint; }

    public abstract String getJson();
}
