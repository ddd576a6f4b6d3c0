/*
 * Reads and edits each account's Smack roster through getRoster, which finds the account's
 * connection and loads the roster synchronously when it is not yet loaded. Contacts are built from
 * roster entries, and each one gets a vCard request so display names can arrive later. Renames and
 * additions run on a new thread each, because they wait for a server reply; their failures are
 * only logged. An unknown account gives an empty list, a plain contact, or no action.
 */
package com.dorrotro.android.data.roster;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quarelio.android.base.common.Logger;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.data.extension.vcard.VCardManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;

/**
 * The accounts' rosters. The connection does not load the roster at login, so the first use loads it.
 */
public class RosterManager {

    private static final RosterManager instance = new RosterManager();

    public static RosterManager getInstance() {
        return instance;
    }

    /**
     * The account's roster contacts; their vCards are asked for, so their names come.
     */
    public Collection<RosterContact> getAccountRosterContacts(AccountJid account) {
        // An unknown account gives this empty list, never null.
        List<RosterContact> contacts = new ArrayList<>();
        Roster roster = getRoster(account);
        if (roster == null) {
            return contacts;
        }
        // An entry whose JID cannot become a UserJid is logged and skipped. Its vCard request is
        // skipped too, because the exception is thrown first.
        for (RosterEntry entry : roster.getEntries()) {
            try {
                contacts.add(new RosterContact(account, UserJid.from(entry.getJid()), entry.getName()));
                VCardManager.getInstance().request(account, entry.getJid());
            } catch (UserJid.UserJidCreateException e) {
                Logger.error("RosterManager - " + e);
            }
        }
        return contacts;
    }

    /**
     * The user's roster contact, or a contact outside the roster.
     */
    @NonNull
    public AbstractContact getBestContact(AccountJid account, UserJid user) {
        Roster roster = getRoster(account);
        // Lookup uses the bare JID, so a user given with a resource still matches its entry.
        RosterEntry entry = roster == null ? null : roster.getEntry(user.getBareJid());
        // The vCard is requested even for users outside the roster, so their names can show later
        // too.
        VCardManager.getInstance().request(account, user.getBareJid());
        // entry.getName may be null, in which case RosterContact shows the JID instead.
        return entry == null ? new AbstractContact(account, user) : new RosterContact(account, user, entry.getName());
    }

    /**
     * Renames the user's roster entry, in the background.
     */
    public void setName(AccountJid account, UserJid user, final String name) {
        Roster roster = getRoster(account);
        final RosterEntry entry = roster == null ? null : roster.getEntry(user.getBareJid());
        // No request goes out when there is no entry, the name is null, or the name is unchanged.
        if (entry == null || name == null || name.equals(entry.getName())) {
            return;
        }
        // The server round trip blocks, so it runs off the caller's thread. The entry and name are
        // final so the inner class can use them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    entry.setName(name);
                } catch (SmackException.NotConnectedException | SmackException.NoResponseException
                        | XMPPException.XMPPErrorException | InterruptedException e) {
                    Logger.error("RosterManager - name not set: " + e);
                }
            }
        }).start();
    }

    /**
     * Adds the user to the account's roster, in the background, and asks for the user's presence.
     */
    public static void addUserToContacts(AccountJid account, final UserJid user) {
        final Roster roster = getInstance().getRoster(account);
        // A user already in the roster is not added again, and nothing is sent.
        if (roster == null || roster.getEntry(user.getBareJid()) != null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null name and null groups create an entry with neither.
                    roster.createEntry(user.getBareJid(), null, null);
                } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException
                        | SmackException.NoResponseException | XMPPException.XMPPErrorException
                        | InterruptedException e) {
                    Logger.error("RosterManager - contact not added: " + e);
                }
            }
        }).start();
    }

    @Nullable
    private Roster getRoster(AccountJid account) {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        if (accountItem == null) {
            return null;
        }
        Roster roster = Roster.getInstanceFor(accountItem.getConnection());
        // reloadAndWait blocks the caller while the roster is fetched. On failure the error is
        // logged and the unloaded roster is still returned, so callers may see no entries.
        if (!roster.isLoaded()) {
            try {
                roster.reloadAndWait();
            } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException
                    | InterruptedException e) {
                Logger.error("RosterManager - roster not loaded: " + e);
            }
        }
        return roster;
    }
}
