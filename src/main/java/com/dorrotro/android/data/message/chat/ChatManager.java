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
 * The one-to-one chats of the accounts.
 */
public class ChatManager {

    private static final ChatManager instance = new ChatManager();

    public static ChatManager getInstance() {
        return instance;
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

    public void onAccountRemoved(AccountItem accountItem) {
        MessageManager.getInstance().removeChats(accountItem.getAccount());
    }
}
