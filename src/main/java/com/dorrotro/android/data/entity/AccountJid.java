package com.dorrotro.android.data.entity;

import android.support.annotation.NonNull;

import org.jxmpp.jid.EntityFullJid;

/**
 * An account: the full JID that the server bound at login. The account is its bare JID, which
 * stays the same when a later login binds another resource: equality and the string form that
 * keys the account's stored messages take that.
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
        return o instanceof AccountJid && fullJid.asBareJid().equals(((AccountJid) o).fullJid.asBareJid());
    }

    @Override
    public int hashCode() {
        return fullJid.asBareJid().hashCode();
    }

    @Override
    public String toString() {
        return fullJid.asBareJid().toString();
    }
}
