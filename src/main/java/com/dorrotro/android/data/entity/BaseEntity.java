package com.dorrotro.android.data.entity;

import android.support.annotation.NonNull;

/**
 * Something that belongs to one account and one user: a chat or a contact.
 */
public class BaseEntity {

    @NonNull
    protected final AccountJid account;
    @NonNull
    protected final UserJid user;

    public BaseEntity(@NonNull AccountJid account, @NonNull UserJid user) {
        this.account = account;
        this.user = user;
    }

    @NonNull
    public AccountJid getAccount() {
        return account;
    }

    @NonNull
    public UserJid getUser() {
        return user;
    }
}
