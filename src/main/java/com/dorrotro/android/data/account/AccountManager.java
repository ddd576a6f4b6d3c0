package com.dorrotro.android.data.account;

import android.support.annotation.NonNull;

import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.dorrotro.android.data.connection.ConnectionState;
import com.dorrotro.android.data.entity.AccountJid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's accounts, in the order they were added: the first is the one the app shows.
 */
public class AccountManager {

    private static final AccountManager instance = new AccountManager();

    private final List<AccountItem> accountItems = new CopyOnWriteArrayList<>();

    public static AccountManager getInstance() {
        return instance;
    }

    private AccountManager() {
    }

    /**
     * Adds the account that the login flow has authenticated on this connection.
     */
    public AccountItem addAccount(@NonNull Connection connection) {
        AccountItem accountItem = new AccountItem(connection);
        accountItems.add(accountItem);
        accountItem.addConnectionListeners();
        accountItem.connect();
        return accountItem;
    }

    /**
     * Null when no account has this JID.
     */
    public AccountItem getAccount(AccountJid account) {
        for (AccountItem accountItem : accountItems) {
            if (accountItem.getAccount().equals(account)) {
                return accountItem;
            }
        }
        return null;
    }

    public Collection<AccountJid> getAllAccounts() {
        List<AccountJid> accounts = new ArrayList<>();
        for (AccountItem accountItem : accountItems) {
            accounts.add(accountItem.getAccount());
        }
        return accounts;
    }

    public Collection<AccountItem> getAllAccountItems() {
        return new ArrayList<>(accountItems);
    }

    /**
     * Logs every account out and forgets it.
     */
    public void clearAllAccounts() {
        for (AccountItem accountItem : accountItems) {
            accountItems.remove(accountItem);
            accountItem.updateState(ConnectionState.offline);
            accountItem.getParentConnection().disconnect();
        }
    }
}
