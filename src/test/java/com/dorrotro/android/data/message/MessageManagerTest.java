/*
 * Exercises MessageManager with two accounts logged in through the Accounts helpers. A message
 * sent by one lands as unread and last in the other's chat. It is still found after a fresh login
 * that binds a new resource, and is marked read on the sender's side once the receiver reads it. A
 * message sent while the sender was disconnected is delivered after the sender logs in again.
 * Delivery is asynchronous, so each test polls with Accounts.await until the receiving chat has a
 * last message before asserting.
 */
package com.dorrotro.android.data.message;

import static com.dorrotro.android.data.Accounts.await;
import static com.dorrotro.android.data.Accounts.logIn;
import static com.dorrotro.android.data.Accounts.logInAnew;
import static com.dorrotro.android.data.Accounts.logInAgain;
import static com.dorrotro.android.data.Accounts.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.database.messagerealm.MessageItem;
import com.dorrotro.android.data.message.chat.ChatManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Two accounts on the server stand-in chat through MessageManager, as the chat page and the recent chats use it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageManagerTest {

    @Test
    public void aSentMessageIsStoredInTheReceiversChatAsUnreadAndLast() throws Exception {
        AccountItem ann = logIn("ann");
        final AccountItem bob = logIn("bob");
        MessageManager.getInstance().sendMessage(ann.getAccount(), user(bob), "hello");

        // Fetched before delivery completes; the polling below works only because the incoming
        // message is stored in this same chat object.
        final AbstractChat bobsChat = MessageManager.getInstance().getOrCreateChat(bob.getAccount(), user(ann));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return bobsChat.getLastMessage() != null;
            }
        });
        MessageItem received = bobsChat.getLastMessage();
        assertEquals("hello", received.getText());
        assertTrue(received.isIncoming());
        assertFalse(received.isRead());
        // Only the single incoming message is stored in bob's chat.
        assertEquals(1, bobsChat.getMessages().size());
        assertTrue(MessageManager.getInstance().getChats().contains(bobsChat));
        // On ann's side the same text is stored as an outgoing message.
        assertFalse(MessageManager.getInstance().getOrCreateChat(ann.getAccount(), user(bob)).getLastMessage().isIncoming());
    }

    @Test
    public void theChatsHistoryIsFoundAfterALoginThatBindsAnotherResource() throws Exception {
        AccountItem ann = logIn("ann");
        AccountItem bob = logIn("bob");
        MessageManager.getInstance().sendMessage(ann.getAccount(), user(bob), "kept");
        final AbstractChat bobsChat = MessageManager.getInstance().getOrCreateChat(bob.getAccount(), user(ann));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return bobsChat.getLastMessage() != null;
            }
        });
        // ChatManager is told bob's account is gone before the new login, so the history has to be
        // found for the account of the new login.
        ChatManager.getInstance().onAccountRemoved(bob);

        AccountItem bobAgain = logInAnew(bob);
        // The new login binds another resource, so the full JID differs even though the user is
        // the same.
        assertNotEquals(bob.getAccount().getFullJid(), bobAgain.getAccount().getFullJid());
        assertEquals("kept", MessageManager.getInstance().getOrCreateChat(bobAgain.getAccount(), user(ann)).getLastMessage().getText());
    }

    @Test
    public void thePeersReadMarkerMarksTheSentMessageRead() throws Exception {
        AccountItem ann = logIn("ann");
        AccountItem bob = logIn("bob");
        MessageManager.getInstance().sendMessage(ann.getAccount(), user(bob), "read me");
        final AbstractChat annsChat = MessageManager.getInstance().getOrCreateChat(ann.getAccount(), user(bob));
        final AbstractChat bobsChat = MessageManager.getInstance().getOrCreateChat(bob.getAccount(), user(ann));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return bobsChat.getLastMessage() != null;
            }
        });
        // Before bob reads it, ann's copy is still unread.
        assertFalse(annsChat.getLastMessage().isRead());

        // Marks bob's copy read at once; ann's copy changes only after the marker reaches her,
        // hence the await below instead of a direct assertion.
        bobsChat.markAllAsRead();

        assertTrue(bobsChat.getLastMessage().isRead());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return annsChat.getLastMessage().isRead();
            }
        });
    }

    @Test
    public void aMessageThatCouldNotGoIsSentAfterTheNextLogin() throws Exception {
        AccountItem bob = logIn("bob");
        AccountItem ann = logIn("ann"); // last, as the app keeps one user's keys
        // With ann's connection down, the send below cannot go out and the message stays in ann's
        // chat.
        ann.getParentConnection().disconnect();
        MessageManager.getInstance().sendMessage(ann.getAccount(), user(bob), "later");
        final AbstractChat bobsChat = MessageManager.getInstance().getOrCreateChat(bob.getAccount(), user(ann));

        logInAgain(ann);
        // sendMessages pushes what is still waiting in the chat; it is called explicitly after the
        // new login.
        MessageManager.getInstance().getOrCreateChat(ann.getAccount(), user(bob)).sendMessages();

        await(new Callable<Boolean>() {
            public Boolean call() {
                return bobsChat.getLastMessage() != null;
            }
        });
        assertEquals("later", bobsChat.getLastMessage().getText());
        // One message only: the waiting send is delivered once.
        assertEquals(1, bobsChat.getMessages().size());
    }
}
