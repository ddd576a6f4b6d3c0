/*
 * Drives one account through the app's login path against the test server. It registers and
 * authenticates a Connection, then hands it to AccountManager. It then checks four things: the
 * account's JID matches the server's qiid for the e-mail, an incoming message reaches a listener
 * registered with the Application, the account follows the Connection's current XMPP connection
 * across a reconnect, and clearing accounts removes the account and leaves the connection
 * disconnected.
 */
package com.dorrotro.android.data.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrotro.android.data.Accounts;
import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.connection.ConnectionItem;
import com.dorrotro.android.data.connection.listeners.OnPacketListener;
import com.dorrotro.android.data.entity.AccountJid;
import com.quarelio.android.base.xmpp.smack.controllers.AuthenticationController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/** The login flow adds the account it authenticated; its stanzas reach the app; logout forgets it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {

    @Test
    public void loginAddsTheAccountAndLogoutForgetsIt() throws Exception {
        XmppServer server = TestServer.get();
        Context context = Application.getInstance();
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);
        // Accounts.register returns the password the server mails to the new address; authenticate
        // takes that password as it is.
        String password = Accounts.register(connection, "dee@example.com");
        assertEquals("Authentication Success",
                AuthenticationController.authenticate("dee@example.com", password, "Dee", "", "guid-1", connection, context));
        // Counted down once, by the listener below, when the message sent further down arrives;
        // the test waits up to ten seconds for it.
        final CountDownLatch heard = new CountDownLatch(1);
        Application.getInstance().addManager(new OnPacketListener() {
            @Override
            public void onStanza(ConnectionItem item, Stanza packet) {
                // Only a Message whose body is "hi" counts, so presence and other stanzas passing
                // through the listener do not release the latch.
                if (packet instanceof Message && "hi".equals(((Message) packet).getBody())) {
                    heard.countDown();
                }
            }
        });

        AccountManager.getInstance().addAccount(connection);

        // Takes the first account; after the single addAccount above, that is the one just logged
        // in.
        AccountJid account = AccountManager.getInstance().getAllAccounts().iterator().next();
        // The account's local part is the qiid the server assigned, not the e-mail address.
        assertEquals(server.accounts.byEmail("dee@example.com").qiid, account.getFullJid().getLocalpart().toString());
        // Addressed to the account's own full JID, so the same connection both sends and receives
        // it.
        connection.getConnection().sendStanza(new Message(account.getFullJid(), "hi"));
        assertTrue(heard.await(10, TimeUnit.SECONDS));

        // A reconnect makes a new XMPP connection; the account hands out the current one.
        XMPPTCPConnection first = connection.getConnection();
        connection.disconnect();
        connection.connect();
        assertNotSame(first, connection.getConnection());
        assertSame(connection.getConnection(), AccountManager.getInstance().getAccount(account).getConnection());

        // After clearing, the account is gone from both the list and the lookup, and the
        // underlying connection is closed.
        AccountManager.getInstance().clearAllAccounts();
        assertTrue(AccountManager.getInstance().getAllAccounts().isEmpty());
        assertNull(AccountManager.getInstance().getAccount(account));
        assertFalse(connection.getConnection().isConnected());
    }
}
