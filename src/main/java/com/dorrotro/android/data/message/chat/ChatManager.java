package com.dorrotro.android.data.message.chat;

import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.entity.BaseEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The private (one-to-one) chats the app keeps, across accounts.
 */
public class ChatManager {

    private static final ChatManager instance = new ChatManager();

    private final List<BaseEntity> privateChats = new CopyOnWriteArrayList<>();

    public static ChatManager getInstance() {
        return instance;
    }

    private ChatManager() {
    }

    public Collection<BaseEntity> getPrivateChats() {
        return new ArrayList<>(privateChats);
    }

    /**
     * Drops the chats of an account that is being removed.
     */
    public void onAccountRemoved(AccountItem accountItem) {
        for (BaseEntity chat : privateChats) {
            if (chat.getAccount().equals(accountItem.getAccount())) {
                privateChats.remove(chat);
            }
        }
    }
}
