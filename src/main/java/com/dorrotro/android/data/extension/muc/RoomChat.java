package com.dorrotro.android.data.extension.muc;

import android.support.annotation.NonNull;

import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.data.message.AbstractChat;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * A group chat: an account's multi-user chat room, entered under a nickname; its messages go to the
 * room as type groupchat.
 */
public class RoomChat extends AbstractChat {

    private final Resourcepart nickname;

    private final String password;

    RoomChat(@NonNull AccountJid account, @NonNull UserJid room, Resourcepart nickname, String password) {
        super(account, room);
        this.nickname = nickname;
        this.password = password;
    }

    public Resourcepart getNickname() {
        return nickname;
    }

    public String getPassword() {
        return password;
    }

    @Override
    protected Message createMessagePacket(String body) {
        Message message = new Message(user.getJid(), Message.Type.groupchat);
        message.setBody(body);
        return message;
    }
}
