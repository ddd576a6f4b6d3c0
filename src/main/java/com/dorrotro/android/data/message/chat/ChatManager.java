package com.dorrotro.android.data.message.chat;

import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.entity.BaseEntity;
import com.dorrotro.android.data.message.AbstractChat;
import com.dorrotro.android.data.message.MessageManager;
import com.dorrotro.android.data.message.RegularChat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The private (one-to-one) chats the app keeps, across accounts: those of {@link MessageManager}.
 */
public class ChatManager {

    private static final ChatManager instance = new ChatManager();

    public static ChatManager getInstance() {
        return instance;
    }

    private ChatManager() {
    }

    public Collection<BaseEntity> getPrivateChats() {
        List<BaseEntity> privateChats = new ArrayList<>();
        for (AbstractChat chat : MessageManager.getInstance().getChats()) {
            if (chat instanceof RegularChat) {
                privateChats.add(chat);
            }
        }
        return privateChats;
    }

    /**
     * Drops the chats of an account that is being removed.
     */
    public void onAccountRemoved(AccountItem accountItem) {
        MessageManager.getInstance().removeChats(accountItem.getAccount());
    }
}
