package com.dorrotro.android.data.extension.muc;

import com.quarelio.android.base.common.Logger;
import com.dorrotro.android.data.BaseUIListener;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.data.message.AbstractChat;
import com.dorrotro.android.data.message.MessageManager;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The accounts' group chats (multi-user chat rooms): each is a {@link RoomChat} among the account's
 * chats, entered on the account's current connection.
 */
public class MUCManager {

    private static final MUCManager instance = new MUCManager();

    public static MUCManager getInstance() {
        return instance;
    }

    /**
     * Hears of the information that a room gives about itself.
     */
    public interface RoomInfoListener extends BaseUIListener {

        void onRoomInfoReceived(RoomInfo roomInfo);
    }

    public boolean hasRoom(AccountJid account, EntityBareJid room) {
        return getRoomChat(account, room) != null;
    }

    /**
     * Adds the room to the account's chats, with the nickname and password it is entered with, and
     * enters it when join is set.
     */
    public void createRoom(AccountJid account, EntityBareJid room, Resourcepart nickname, String password, boolean join) {
        if (!hasRoom(account, room)) {
            try {
                MessageManager.getInstance().addChat(new RoomChat(account, UserJid.from(room), nickname, password));
            } catch (UserJid.UserJidCreateException e) {
                Logger.error("MUCManager - " + e);
                return;
            }
        }
        if (join) {
            joinRoom(account, room, true);
        }
    }

    /**
     * Enters the account's room on its current connection, unless it is in already. Blocks until the
     * room answers.
     *
     * @param requested whether the user asked for it (the connection thread enters the rooms again
     *                  after each login)
     */
    public void joinRoom(AccountJid account, EntityBareJid room, boolean requested) {
        RoomChat roomChat = getRoomChat(account, room);
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        if (roomChat == null || accountItem == null) {
            return;
        }
        MultiUserChat multiUserChat = MultiUserChatManager.getInstanceFor(accountItem.getConnection()).getMultiUserChat(room);
        if (multiUserChat.isJoined()) {
            return;
        }
        try {
            multiUserChat.join(roomChat.getNickname(), roomChat.getPassword());
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException
                | InterruptedException | MultiUserChatException.NotAMucServiceException e) {
            Logger.error("MUCManager - " + room + " not joined: " + e);
        }
    }

    private RoomChat getRoomChat(AccountJid account, EntityBareJid room) {
        AbstractChat chat;
        try {
            chat = MessageManager.getInstance().getChat(account, UserJid.from(room));
        } catch (UserJid.UserJidCreateException e) {
            return null;
        }
        return chat instanceof RoomChat ? (RoomChat) chat : null;
    }
}
