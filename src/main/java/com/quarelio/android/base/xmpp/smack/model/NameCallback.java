package com.quarelio.android.base.xmpp.smack.model;

import javax.security.auth.callback.Callback;

/**
 * Asks the connection's callback handler for a name (Android has no javax NameCallback).
 */
public class NameCallback implements Callback {

    private final String prompt;
    private String name;

    public NameCallback(String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() { return prompt; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
