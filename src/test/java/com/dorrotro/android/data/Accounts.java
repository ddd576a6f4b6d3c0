package com.dorrotro.android.data;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.UserJid;
import com.quarelio.android.base.xmpp.smack.controllers.AuthenticationController;
import com.quarelio.android.base.xmpp.smack.controllers.RegistrationController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.XmppServer;

import static org.robolectric.Shadows.shadowOf;

/** Accounts registered and logged in on the server stand-in, and added to the app as the login flow adds them. */
public final class Accounts {
    private static final AtomicInteger count = new AtomicInteger();
    private static final Map<AccountItem, String[]> credentials = new HashMap<>();

    private Accounts() {
    }

    public static AccountItem logIn(String name) throws Exception {
        XmppServer server = TestServer.get();
        String email = name + count.incrementAndGet() + "@example.com";
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), RuntimeEnvironment.getApplication());
        assertEquals("Registration Success",
                RegistrationController.register(email, "guid-1", connection, RuntimeEnvironment.getApplication(), "AUTH1"));
        String password = server.lastMail(email, "password");
        assertEquals("Authentication Success", AuthenticationController.authenticate(email, password, name, "Lee",
                "guid-1", connection, RuntimeEnvironment.getApplication()));
        AccountItem accountItem = AccountManager.getInstance().addAccount(connection);
        credentials.put(accountItem, new String[] {email, password, name});
        return accountItem;
    }

    /** Connects and logs in again, as the connection thread does after a lost connection. */
    public static void logInAgain(AccountItem accountItem) throws Exception {
        String[] c = credentials.get(accountItem);
        Connection connection = accountItem.getParentConnection();
        connection.connect();
        assertEquals("Authentication Success", AuthenticationController.authenticate(c[0], c[1], c[2], "Lee", "guid-1",
                connection, RuntimeEnvironment.getApplication()));
        accountItem.addConnectionListeners();
    }

    public static UserJid user(AccountItem accountItem) throws Exception {
        return UserJid.from(accountItem.getAccount().getFullJid().asBareJid());
    }

    /** Runs the main thread's posted work until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(true, condition.call());
    }
}
