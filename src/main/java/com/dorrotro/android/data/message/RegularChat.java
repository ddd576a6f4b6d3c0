package com.dorrotro.android.data.message;

import android.support.annotation.NonNull;

import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;

import org.jivesoftware.smack.packet.Message;

/**
 * A one-to-one chat: its messages go to the user's bare JID as type chat.
 */
public class RegularChat extends AbstractChat {

    RegularChat(@NonNull AccountJid account, @NonNull UserJid user) {
        super(account, user);
    }

    @Override
    protected Message createMessagePacket(String body) {
        Message message = new Message(user.getJid().asBareJid(), Message.Type.chat);
        message.setBody(body);
        return message;
    }
}
