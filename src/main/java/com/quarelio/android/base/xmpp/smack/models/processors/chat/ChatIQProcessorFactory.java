/*
 * Provides one shared factory that maps a chat action code to a new processor for that action. The
 * factory passes the requested namespace on to the processor. IQProcessorFactoryMaker registers
 * this factory under the chat-invite namespace.
 */
package com.quarelio.android.base.xmpp.smack.models.processors.chat;

import com.quarelio.android.base.xmpp.QuareLioChatProtocols.ChatProtocolMessage;
import com.quarelio.android.base.xmpp.smack.models.processors.IQProcessorFactory;
import com.quarelio.android.base.xmpp.smack.packets.chat.ChatIQ;

public class ChatIQProcessorFactory extends IQProcessorFactory<ChatProtocolMessage, ChatIQ> {
    private static volatile ChatIQProcessorFactory instance;

    private ChatIQProcessorFactory() {
    }

    /**
     * Double-checked locking on the volatile field yields a single instance.
     */
    public static ChatIQProcessorFactory getInstance() {
        if (instance == null) {
            synchronized (ChatIQProcessorFactory.class) {
                if (instance == null) {
                    instance = new ChatIQProcessorFactory();
                }
            }
        }

        return instance;
    }

    @Override
    public ChatIQProcessor createProcessor(String namespace, String action) {
        if ("CTIV".equals(action)) {
            return new ChatInviteIQProcessor(namespace);
        } else if ("CTIT".equals(action)) {
            return new ChatIntentIQProcessor(namespace);
        } else if ("CTAC".equals(action)) {
            return new ChatInviteAcceptIQProcessor(namespace);
        }else if ("GTIV".equals(action)) {
            return new GroupChatInviteIQProcessor(namespace);
        }else if ("GTAC".equals(action)) {
            return new GroupChatAcceptIQProcessor(namespace);
        }else if ("GTIZ".equals(action)) {
            return new GroupChatInitializedIQProcessor(namespace);
        }

        // Returned for any unmatched or null action, so callers must check for null before using
        // the result.
        return null;
    }
}
