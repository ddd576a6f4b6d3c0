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

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.XmppServer;

import static org.robolectric.Shadows.shadowOf;

/** Accounts registered and logged in on the server stand-in, and added to the app as the login flow adds them. */
public final class Accounts {
    private static final AtomicInteger count = new AtomicInteger();

    private Accounts() {
    }

    public static AccountItem logIn(String name) throws Exception {
        XmppServer server = TestServer.get();
        String email = name + count.incrementAndGet() + "@example.com";
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), RuntimeEnvironment.getApplication());
        assertEquals("Registration Success",
                RegistrationController.register(email, "guid-1", connection, RuntimeEnvironment.getApplication(), "AUTH1"));
        assertEquals("Authentication Success", AuthenticationController.authenticate(email,
                server.lastMail(email, "password"), name, "Lee", "guid-1", connection, RuntimeEnvironment.getApplication()));
        return AccountManager.getInstance().addAccount(connection);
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
