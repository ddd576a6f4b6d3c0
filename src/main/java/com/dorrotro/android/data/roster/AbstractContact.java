/*
 * A contact of one account. getName falls back to the user's JID text, and getStatusText reads the
 * live presence status from the connection's roster. When the account is unknown or the presence
 * carries no status, getStatusText returns an empty string.
 */
package com.dorrotro.android.data.roster;

import android.support.annotation.NonNull;

import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.BaseEntity;
import com.dorrotro.android.data.entity.UserJid;

import org.jivesoftware.smack.roster.Roster;

/**
 * Someone the account talks to, in its roster or not.
 */
public class AbstractContact extends BaseEntity {

    protected AbstractContact(@NonNull AccountJid account, @NonNull UserJid user) {
        super(account, user);
    }

    /**
     * RosterContact overrides this with the roster's name when one is set.
     */
    public String getName() {
        return user.toString();
    }

    /**
     * The status text of the user's presence, or "".
     */
    @NonNull
    public String getStatusText() {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        if (accountItem == null) {
            return "";
        }
        // The roster is looked up by bare JID, so a user given with a resource still finds its
        // presence.
        String status = Roster.getInstanceFor(accountItem.getConnection()).getPresence(user.getBareJid()).getStatus();
        return status == null ? "" : status;
    }
}
