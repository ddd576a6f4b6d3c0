/*
 * Follows the forgot-password path. A user is registered first so that the login flow shows the
 * password screen for a known user. Forgot password makes the server mail an access code and shows
 * a dialog whose positive button starts ResetPasswordActivity. The reset screen is then tried with
 * a code the server never sent, which must be refused without starting anything, and then with the
 * mailed code, which completes the reset and logs in while LoginActivity is stopped. Resuming
 * LoginActivity then starts HomeActivity with an authenticated connection.
 */
package com.quarelio.android.loginmodule.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dorrotro.android.data.Accounts;
import com.dorrotro.android.data.account.AccountManager;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.HomeActivity;
import com.quarelio.android.loginmodule.login.ui.ResetPasswordActivity;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/** "Forgot password" on the password screen, the mailed access code and a new password, then logged in with it. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    private ActivityController<LoginActivity> login;
    private ActivityController<ResetPasswordActivity> reset;

    @After
    public void tearDown() {
        // Either controller is still null if the test failed before building it.
        if (reset != null) reset.pause().stop().destroy();
        if (login != null) login.pause().stop().destroy();
        AccountManager.getInstance().clearAllAccounts();
    }

    @Test
    public void mailedCodeSetsANewPasswordThatLogsInAndAnUnsentCodeIsRefused() throws Exception {
        XmppServer server = TestServer.get();
        String email = "forgot@example.com";
        // A user registered before; on this device the password screen opens for a known user.
        Accounts.register(new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), RuntimeEnvironment.getApplication()), email);
        // forceLogout clears the stored login state left by the registration, so LoginActivity
        // opens at the email and code step.
        SharedPreferencesManager.getSharedPreferences(RuntimeEnvironment.getApplication()).forceLogout();
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        LoginActivityTest.enterEmailAndCode(activity, email, "1234" + StringIntUtils.checkdigit("1234"));
        activity.findViewById(R.id.register_next).performClick();
        // Only a known user gets the forgot-password link, so waiting for it also confirms that
        // the server recognised the email.
        LoginActivityTest.waitUntil(() -> activity.findViewById(R.id.forgot_password_text) != null
                && activity.findViewById(R.id.forgot_password_text).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.forgot_password_text).performClick();
        // Waiting for the mail confirms the server handled the request before the dialog is
        // confirmed.
        LoginActivityTest.waitUntil(() -> server.lastMail(email, "access code") != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the activity start is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), intent.getComponent().getClassName());
        // LoginActivity is paused, saved and stopped, as when another screen covers it, so the
        // later login happens while it is in the background.
        login.pause().saveInstanceState(new Bundle()).stop();
        // Building from the recorded intent gives ResetPasswordActivity whatever extras
        // LoginActivity put in it.
        reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup();

        String code = server.lastMail(email, "access code");
        // Appending 9 makes a code the server did not send. It must be refused with
        // incorrect_login shown, the reset screen left open and nothing started from the login
        // screen.
        LoginActivityTest.savePassword(reset.get(), code + "9", "new-password-1");
        LoginActivityTest.waitUntil(() -> reset.get().findViewById(R.id.incorrect_login).getVisibility() == View.VISIBLE);
        assertFalse(reset.get().isFinishing());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        LoginActivityTest.savePassword(reset.get(), code, "new-password-1");
        LoginActivityTest.waitUntil(() -> reset.get().isFinishing());
        LoginActivityTest.waitUntil(() -> !AccountManager.getInstance().getAllAccounts().isEmpty()); // logged in while stopped
        // Restarting and resuming lets the stopped login screen act on the finished login and
        // start home.
        login.restart().resume(); // the password screen shows again
        LoginActivityTest.nextStarted(activity, HomeActivity.class);
        assertTrue(LoginActivityTest.firstConnection().isAuthenticated());
    }
}
