/*
 * Wraps a jxmpp Jid, full or bare, as given; equality, hash and string form use the whole JID, so
 * a user's bare and full JIDs are not equal until getBareUserJid strips the resource.
 */
package com.dorrotro.android.data.entity;

import android.support.annotation.NonNull;

import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * A contact, a room or an occupant: any JID that the user talks to.
 */
public class UserJid {

    private final Jid jid;

    private UserJid(@NonNull Jid jid) {
        this.jid = jid;
    }

    public static UserJid from(String jid) throws UserJidCreateException {
        try {
            // A string that jxmpp cannot prepare is rethrown as UserJidCreateException carrying
            // the text and the cause.
            return from(JidCreate.from(jid));
        } catch (XmppStringprepException e) {
            throw new UserJidCreateException(jid, e);
        }
    }

    public static UserJid from(Jid jid) throws UserJidCreateException {
        if (jid == null) {
            // Null is refused here, so every UserJid holds a JID; the exception's message then
            // ends in null.
            throw new UserJidCreateException(null, null);
        }
        return new UserJid(jid);
    }

    public Jid getJid() {
        return jid;
    }

    public BareJid getBareJid() {
        return jid.asBareJid();
    }

    public UserJid getBareUserJid() {
        return new UserJid(jid.asBareJid());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserJid && jid.equals(((UserJid) o).jid);
    }

    @Override
    public int hashCode() {
        return jid.hashCode();
    }

    @Override
    public String toString() {
        return jid.toString();
    }

    public static class UserJidCreateException extends Exception {

        UserJidCreateException(String jid, Throwable cause) {
            super("Not a JID: " + jid, cause);
        }
    }
}
