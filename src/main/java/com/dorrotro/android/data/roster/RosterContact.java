package com.dorrotro.android.data.roster;

import android.support.annotation.NonNull;

import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;

/**
 * A contact of the account's roster, with the name the roster gives it.
 */
public class RosterContact extends AbstractContact {

    private final String name;

    RosterContact(@NonNull AccountJid account, @NonNull UserJid user, String name) {
        super(account, user);
        this.name = name;
    }

    @Override
    public String getName() {
        return name == null || name.isEmpty() ? super.getName() : name;
    }
}
