/*
 * Holds the namespace strings that IQ processor factories are registered under.
 */
package com.quarelio.android.base.xmpp.smack.models;

public class Namespace {
    public static final String QI_PROTOCOL = "quarelio:protocol:qi";
    public static final String CHAT_INVITE = "quarelio:chatinvite";
}
