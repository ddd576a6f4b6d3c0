package com.quarelio.android.base.xmpp.smack.model;

import javax.security.auth.callback.Callback;

/**
 * Hands a message to a callback handler (Android has no javax TextOutputCallback).
 */
public class TextOutputCallback implements Callback {

    public static final int INFORMATION = 0;
    public static final int ERROR = 2;

    private final int messageType;
    private final String message;

    public TextOutputCallback(int messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    public int getMessageType() { return messageType; }
    public String getMessage() { return message; }
}
