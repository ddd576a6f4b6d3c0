/*
 * Runs registration, login, password reset and password resend through AuthenticationController
 * and ResetPasswordController against the test server. Each test gets a fresh Connection built in
 * setUp. Passwords and reset codes are read back from the server's mail log. Tests that change a
 * password disconnect and connect again after the first login and after each change, so every step
 * starts on a new stream.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrotro.android.data.Accounts;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/** Registration, log in and password reset through the app's Connection and controllers, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {
    private XmppServer server;
    private Context context;
    private Connection connection;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        context = RuntimeEnvironment.getApplication();
        connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);
    }

    /**
     * The name and device guid are fixed; only e-mail and password vary, and the result is the
     * controller's status string.
     */
    private String logIn(String email, String password) throws Exception {
        return AuthenticationController.authenticate(email, password, "Ann", "Lee", "guid-1", connection, context);
    }

    @Test
    public void registerThenLogInWithTheMailedPassword() throws Exception {
        String password = Accounts.register(connection, "ann@example.com");
        assertEquals("Authentication Success", logIn("ann@example.com", password));
        // After login, the local part of the XMPP user is the server's qiid for the e-mail.
        assertEquals(server.accounts.byEmail("ann@example.com").qiid, connection.getConnection().getUser().getLocalpart().toString());
    }

    @Test
    public void wrongPasswordFailsWithTheServersError() throws Exception {
        Accounts.register(connection, "bob@example.com");
        String result = logIn("bob@example.com", "not-the-password");
        // The result is passed as the assertion message, so an unexpected code shows in the
        // failure; the connection must stay unauthenticated.
        assertTrue(result, result.startsWith("ERVE5002"));
        assertFalse(connection.getConnection().isAuthenticated());
    }

    @Test
    public void resetWithTheMailedCodeThenLogInWithTheNewPassword() throws Exception {
        String password = Accounts.register(connection, "cy@example.com");
        assertEquals("Authentication Success", logIn("cy@example.com", password));
        // Reconnecting gives a fresh stream for the reset request, which runs without a logged-in
        // user.
        connection.disconnect();
        connection.connect();
        assertEquals("Reset Password Step 1 Success", new ResetPasswordController().resetPassword(connection, "cy@example.com"));
        String code = server.lastMail("cy@example.com", "access code");
        // Step 2 runs synchronously because doInBackground is called directly, with the code taken
        // from the mail log.
        assertEquals("Reset Password Step 2 Success",
                new ResetPasswordController.ChatResetPassword("cy@example.com", code, "new-password-1", context).doInBackground());
        connection.disconnect();
        connection.connect();
        assertEquals("Authentication Success", logIn("cy@example.com", "new-password-1"));
    }

    @Test
    public void resendMailsANewPasswordThatLogsIn() throws Exception {
        String password = Accounts.register(connection, "resend@example.com");
        assertEquals("Authentication Success", logIn("resend@example.com", password));
        connection.disconnect();
        connection.connect();
        assertEquals("Resend Password Success", new ResetPasswordController().resendPassword(connection, "resend@example.com"));
        String resent = server.lastMail("resend@example.com", "password");
        // Resend sets and mails a new password rather than the old one.
        assertFalse(password.equals(resent));
        assertEquals("Authentication Success", logIn("resend@example.com", resent));
    }
}
