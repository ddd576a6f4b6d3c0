package com.quarelio.android.base.xmpp.smack.services.model.messages;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A service's answer: a payload, or an error code with its text (and the exception's stack
 * trace when one is given).
 */
public class TCPResponse implements Response {
    private String error;
    private String stackTrace;
    private Object payload;

    public TCPResponse(String code, String message) {
        this.error = code;
        this.stackTrace = message;
    }

    public TCPResponse(String code, String message, Exception e) {
        this(code, message);
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        this.stackTrace = message + "\n" + trace;
    }

    @Override
    public String getError() { return error; }

    @Override
    public void setError(String error) { this.error = error; }

    @Override
    public Object getPayload() { return payload; }

    @Override
    public void setPayload(Object payload) { this.payload = payload; }

    @Override
    public String getStackTrace() { return stackTrace; }

    @Override
    public void setStackTrace(String stackTrace) { this.stackTrace = stackTrace; }
}
