package com.dorrotro.android.data.message;

import android.support.annotation.Nullable;

import com.dorrotro.android.data.entity.AccountJid;

/**
 * Posted on EventBus when stored messages changed: of one account, or of any when the account is null.
 */
public class MessageUpdateEvent {

    @Nullable
    private final AccountJid account;

    public MessageUpdateEvent() {
        this(null);
    }

    public MessageUpdateEvent(@Nullable AccountJid account) {
        this.account = account;
    }
}
