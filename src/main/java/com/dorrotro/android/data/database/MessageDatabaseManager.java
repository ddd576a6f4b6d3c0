package com.dorrotro.android.data.database;

import com.dorrotro.android.data.database.messagerealm.MessageItem;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

/**
 * Opens the Realm that holds the messages.
 */
public class MessageDatabaseManager {

    private static final MessageDatabaseManager instance = new MessageDatabaseManager();

    private Realm realmUiThread;

    public static MessageDatabaseManager getInstance() {
        return instance;
    }

    /**
     * A Realm for one piece of work on a background thread; the caller closes it.
     */
    public Realm getNewBackgroundRealm() {
        return Realm.getDefaultInstance();
    }

    /**
     * The main thread's Realm, kept open for the results that the screens read.
     */
    public synchronized Realm getRealmUiThread() {
        if (realmUiThread == null) {
            realmUiThread = Realm.getDefaultInstance();
        }
        return realmUiThread;
    }

    /**
     * The chat's file messages whose file name contains the filter, newest first.
     */
    public RealmQuery<MessageItem> getSpecificChatFileMessages(Realm realm, AccountJid account, UserJid user, String filter) {
        return realm.where(MessageItem.class)
                .equalTo("account", account.toString())
                .equalTo("user", user.getBareJid().toString())
                .isNotNull("fileName")
                .contains("fileName", filter, Case.INSENSITIVE)
                .sort("timestamp", Sort.DESCENDING);
    }
}
