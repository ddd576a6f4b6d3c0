package com.dorrotro.android.data.entity;

import android.support.annotation.NonNull;

import org.jxmpp.jid.EntityFullJid;

/**
 * An account: the full JID that the server bound at login. Its string form keys the account's
 * stored messages.
 */
public class AccountJid {

    private final EntityFullJid fullJid;

    private AccountJid(@NonNull EntityFullJid fullJid) {
        this.fullJid = fullJid;
    }

    public static AccountJid from(@NonNull EntityFullJid fullJid) {
        return new AccountJid(fullJid);
    }

    public EntityFullJid getFullJid() {
        return fullJid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccountJid && fullJid.equals(((AccountJid) o).fullJid);
    }

    @Override
    public int hashCode() {
        return fullJid.hashCode();
    }

    @Override
    public String toString() {
        return fullJid.toString();
    }
}
