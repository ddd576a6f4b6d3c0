package com.quarelio.android.base.xmpp.smack.model;

import javax.security.auth.callback.Callback;

/**
 * Asks the connection's callback handler for a text (Android has no javax TextInputCallback).
 * The text is the default until the handler sets it.
 */
public class TextInputCallback implements Callback {

    private final String prompt;
    private String text;

    public TextInputCallback(String prompt) {
        this(prompt, null);
    }

    public TextInputCallback(String prompt, String defaultText) {
        this.prompt = prompt;
        this.text = defaultText;
    }

    public String getPrompt() { return prompt; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
