package com.dorrotro.android.data.message;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quarelio.android.base.common.Logger;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.database.MessageDatabaseManager;
import com.dorrotro.android.data.database.messagerealm.MessageItem;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.BaseEntity;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.quarelio.read.ReadReceipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

/**
 * A conversation of an account with one user or room; its messages are stored in Realm.
 */
public abstract class AbstractChat extends BaseEntity {

    private RealmResults<MessageItem> messages;

    protected AbstractChat(@NonNull AccountJid account, @NonNull UserJid user) {
        super(account, user);
    }

    /**
     * A message of this chat's kind to its user, with the body.
     */
    protected abstract Message createMessagePacket(String body);

    /**
     * The chat's messages, oldest first; the list follows later changes.
     */
    public synchronized RealmResults<MessageItem> getMessages() {
        if (messages == null) {
            messages = whereThisChat(MessageDatabaseManager.getInstance().getRealmUiThread())
                    .sort("timestamp", Sort.ASCENDING)
                    .findAll();
        }
        return messages;
    }

    @Nullable
    public MessageItem getLastMessage() {
        RealmResults<MessageItem> messages = getMessages();
        int size = messages.size();
        return size == 0 ? null : messages.get(size - 1);
    }

    @Nullable
    public Date getLastTime() {
        MessageItem lastMessage = getLastMessage();
        return lastMessage == null ? null : new Date(lastMessage.getTimestamp());
    }

    /**
     * Stores a message of this chat, stamped now.
     */
    void newMessage(String text, boolean incoming, String stanzaId) {
        Realm realm = MessageDatabaseManager.getInstance().getNewBackgroundRealm();
        realm.beginTransaction();
        realm.copyToRealm(new MessageItem(account.toString(), user.toString(), text, incoming, stanzaId,
                System.currentTimeMillis()));
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Sends the chat's outgoing messages that have not gone yet, in order, over the account's connection,
     * and marks each one sent. What fails to go stays for the next call (the connection thread calls this
     * after each login).
     */
    public synchronized void sendMessages() {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        if (accountItem == null) {
            return;
        }
        Realm realm = MessageDatabaseManager.getInstance().getNewBackgroundRealm();
        List<MessageItem> unsent = new ArrayList<>(whereThisChat(realm)
                .equalTo("incoming", false)
                .equalTo("sent", false)
                .sort("timestamp", Sort.ASCENDING)
                .findAll());
        for (MessageItem messageItem : unsent) {
            Message message = createMessagePacket(messageItem.getText());
            message.setStanzaId(messageItem.getStanzaId());
            try {
                accountItem.getConnection().sendStanza(message);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                Logger.error("AbstractChat - message not sent: " + e);
                break;
            }
            realm.beginTransaction();
            messageItem.setSent(true);
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Marks the chat's incoming messages read, and tells the user's client that each was displayed.
     */
    public void markAllAsRead() {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        Realm realm = MessageDatabaseManager.getInstance().getNewBackgroundRealm();
        List<MessageItem> unread = new ArrayList<>(whereThisChat(realm)
                .equalTo("incoming", true)
                .equalTo("read", false)
                .findAll());
        for (MessageItem messageItem : unread) {
            realm.beginTransaction();
            messageItem.setRead(true);
            realm.commitTransaction();
            if (accountItem != null && messageItem.getStanzaId() != null) {
                Message marker = createMessagePacket(null);
                marker.addExtension(new ReadReceipt(messageItem.getStanzaId()));
                try {
                    accountItem.getConnection().sendStanza(marker);
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    Logger.error("AbstractChat - read marker not sent: " + e);
                }
            }
        }
        realm.close();
    }

    private RealmQuery<MessageItem> whereThisChat(Realm realm) {
        return realm.where(MessageItem.class)
                .equalTo("account", account.toString())
                .equalTo("user", user.toString());
    }
}
