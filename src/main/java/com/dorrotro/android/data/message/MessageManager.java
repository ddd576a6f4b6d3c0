package com.dorrotro.android.data.message;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.connection.ConnectionItem;
import com.dorrotro.android.data.connection.listeners.OnPacketListener;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;

/**
 * The chats of every account, by account and bare user JID. Stores the one-to-one messages that come in
 * and the ones the user sends.
 */
public class MessageManager implements OnPacketListener {

    private static final MessageManager instance = new MessageManager();

    private final Map<AccountJid, Map<UserJid, AbstractChat>> chats = new HashMap<>();

    public static MessageManager getInstance() {
        return instance;
    }

    /**
     * A copy, which the caller may change.
     */
    public Collection<AbstractChat> getChats() {
        List<AbstractChat> result = new ArrayList<>();
        synchronized (chats) {
            for (Map<UserJid, AbstractChat> accountChats : chats.values()) {
                result.addAll(accountChats.values());
            }
        }
        return result;
    }

    /**
     * The chat with the user's bare JID; a one-to-one chat is made when there is none.
     */
    @NonNull
    public AbstractChat getOrCreateChat(AccountJid account, UserJid user) {
        UserJid bareUser = user.getBareUserJid();
        synchronized (chats) {
            Map<UserJid, AbstractChat> accountChats = getOrPutAccountChats(account);
            AbstractChat chat = accountChats.get(bareUser);
            if (chat == null) {
                chat = new RegularChat(account, bareUser);
                accountChats.put(bareUser, chat);
            }
            return chat;
        }
    }

    /**
     * Adds a chat of another kind, such as a room, in place of any chat with its user.
     */
    public void addChat(AbstractChat chat) {
        synchronized (chats) {
            getOrPutAccountChats(chat.getAccount()).put(chat.getUser(), chat);
        }
    }

    /**
     * The chat with the user's bare JID, or null when there is none; none is made.
     */
    @Nullable
    public AbstractChat getChat(AccountJid account, UserJid user) {
        synchronized (chats) {
            Map<UserJid, AbstractChat> accountChats = chats.get(account);
            return accountChats == null ? null : accountChats.get(user.getBareUserJid());
        }
    }

    public boolean hasActiveChat(AccountJid account, UserJid user) {
        return getChat(account, user) != null;
    }

    /**
     * Drops the account's chats; their stored messages stay.
     */
    public void removeChats(AccountJid account) {
        synchronized (chats) {
            chats.remove(account);
        }
    }

    /**
     * Stores the text as the chat's next outgoing message, then sends what waits to go.
     */
    public void sendMessage(AccountJid account, UserJid user, String text) {
        AbstractChat chat = getOrCreateChat(account, user);
        chat.newMessage(text, false, StanzaIdUtil.newStanzaId());
        chat.sendMessages();
        EventBus.getDefault().post(new MessageUpdateEvent(account));
    }

    /**
     * The account's chats by user, put in when missing; the caller holds the lock on chats.
     */
    private Map<UserJid, AbstractChat> getOrPutAccountChats(AccountJid account) {
        Map<UserJid, AbstractChat> accountChats = chats.get(account);
        if (accountChats == null) {
            accountChats = new HashMap<>();
            chats.put(account, accountChats);
        }
        return accountChats;
    }

    /**
     * Stores a one-to-one message with a body that an account received, in the chat with its sender.
     */
    @Override
    public void onStanza(ConnectionItem connection, Stanza packet) {
        if (!(connection instanceof AccountItem) || !(packet instanceof Message) || packet.getFrom() == null) {
            return;
        }
        Message message = (Message) packet;
        if (message.getBody() == null || message.getType() == Message.Type.error
                || message.getType() == Message.Type.groupchat) {
            return;
        }
        AccountJid account = connection.getAccount();
        UserJid user;
        try {
            user = UserJid.from(message.getFrom());
        } catch (UserJid.UserJidCreateException e) {
            return;
        }
        getOrCreateChat(account, user).newMessage(message.getBody(), true, message.getStanzaId());
        EventBus.getDefault().post(new MessageUpdateEvent(account));
    }
}
