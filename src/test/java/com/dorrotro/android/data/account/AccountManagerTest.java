package com.dorrotro.android.data.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.connection.ConnectionItem;
import com.dorrotro.android.data.connection.listeners.OnPacketListener;
import com.dorrotro.android.data.entity.AccountJid;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The login flow adds the account it authenticated; its stanzas reach the app; logout forgets it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {

    /** An XMPP connection as a login leaves it: bound to a JID by the server. */
    private static class LoggedInConnection extends XMPPTCPConnection {

        LoggedInConnection(String jid) throws Exception {
            super(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost").build());
            user = JidCreate.entityFullFrom(jid);
            authenticated = true;
        }

        void receive(Stanza stanza) {
            invokeStanzaCollectorsAndNotifyRecvListeners(stanza);
        }
    }

    @Test
    public void loginAddsTheAccountAndLogoutForgetsIt() throws Exception {
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), Application.getInstance());
        LoggedInConnection loggedIn = new LoggedInConnection("alice@localhost/phone");
        connection.setConnection(loggedIn);
        final CountDownLatch heard = new CountDownLatch(1);
        Application.getInstance().addManager(new OnPacketListener() {
            @Override
            public void onStanza(ConnectionItem item, Stanza packet) {
                if (item.getAccount().toString().equals("alice@localhost/phone")) {
                    heard.countDown();
                }
            }
        });

        AccountManager.getInstance().addAccount(connection);

        AccountJid account = AccountManager.getInstance().getAllAccounts().iterator().next();
        assertEquals("alice@localhost/phone", account.toString());
        loggedIn.receive(new Message(JidCreate.from("bob@localhost/pc"), "hi"));
        assertTrue(heard.await(5, TimeUnit.SECONDS));

        // A reconnect makes a new XMPP connection; the account hands out the current one.
        connection.setConnection(new LoggedInConnection("alice@localhost/tablet"));
        assertSame(connection.getConnection(), AccountManager.getInstance().getAccount(account).getConnection());

        AccountManager.getInstance().clearAllAccounts();
        assertTrue(AccountManager.getInstance().getAllAccounts().isEmpty());
        assertNull(AccountManager.getInstance().getAccount(account));
    }
}
