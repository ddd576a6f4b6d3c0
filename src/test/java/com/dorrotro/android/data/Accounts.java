package com.dorrotro.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.UserJid;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.controllers.AuthenticationController;
import com.quarelio.android.base.xmpp.smack.controllers.RegistrationController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import java.io.File;
import java.nio.file.Files;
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

    /** Registers the address on the connection and returns the password the server mailed for it. */
    public static String register(Connection connection, String email) throws Exception {
        XmppServer server = TestServer.get();
        assertEquals("Registration Success",
                RegistrationController.register(email, "guid-1", connection, RuntimeEnvironment.getApplication(), "AUTH1"));
        return server.lastMail(email, "password");
    }

    /**
     * Connects and logs in the account, and returns the pass hash that the key and file calls take. The app keeps one
     * account's crypto files: on a change of account they go, as at registration, and the login fetches the new
     * account's.
     */
    public static String authenticateAs(Connection connection, String email, String password, String firstName, String guid)
            throws Exception {
        String cryptoDir = new SystemProperties().getCryptoDirPath(RuntimeEnvironment.getApplication());
        CryptoFile.deleteCryptoFiles(cryptoDir);
        Files.write(new File(cryptoDir, "g.txt").toPath(), email.getBytes());
        connection.connect();
        assertEquals("Authentication Success", AuthenticationController.authenticate(email, password, firstName, "Lee", guid,
                connection, RuntimeEnvironment.getApplication()));
        return User.getInstance().getPassHash();
    }

    public static AccountItem logIn(String name) throws Exception {
        String email = name + count.incrementAndGet() + "@example.com";
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), RuntimeEnvironment.getApplication());
        String password = register(connection, email);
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

    /** Logs the account in on a new connection and adds it, as the app does at its next start. */
    public static AccountItem logInAnew(AccountItem accountItem) throws Exception {
        String[] c = credentials.get(accountItem);
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), RuntimeEnvironment.getApplication());
        authenticateAs(connection, c[0], c[1], c[2], "guid-1");
        return AccountManager.getInstance().addAccount(connection);
    }

    public static UserJid user(AccountItem accountItem) throws Exception {
        return UserJid.from(accountItem.getAccount().getFullJid().asBareJid());
    }

    /** Runs the main thread's posted work until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 10000);
    }

    /** Runs the main thread's posted work until the condition holds, for at most the given time. */
    public static void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
