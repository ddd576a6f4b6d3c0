/*
 * Drives LoginActivity with Robolectric against the XMPP server from TestServer. A valid code plus
 * an email enables Next, Next asks the server about the user, and the password screen follows. A
 * successful login then starts HomeActivity and leaves an authenticated account in AccountManager.
 * The static helpers (typing, logging in, saving a password, waiting for a started activity,
 * reading the first connection) are also used by ResetPasswordTest and SettingsTabTest. Each test
 * resets the stored login state before the activity is built and clears all accounts afterwards,
 * because both outlive the activity.
 */
package com.quarelio.android.loginmodule.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrotro.android.data.Accounts;
import com.dorrotro.android.data.account.AccountManager;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.HomeActivity;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/** Register and log in from the launcher, as a new user does them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private XmppServer server;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is queried later for the mails it sent, such as the temporary password.
        server = TestServer.get();
        // The preferences' holder outlives a test: a code accepted before would hide the code field.
        SharedPreferencesManager.getSharedPreferences(RuntimeEnvironment.getApplication()).forceLogout();
        // setup takes the activity through create, start and resume, so its views can be used
        // right away.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // AccountManager is a singleton, so the accounts are cleared to make the next test start
        // with none.
        controller.pause().stop().destroy();
        AccountManager.getInstance().clearAllAccounts();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // Taking focus first means that typing into the next field moves the focus away from this
        // one, which is the event the fields react to.
        field.requestFocus();
        field.setText(text);
    }

    /** The code is checked when the focus leaves its field. */
    static void enterEmailAndCode(Activity activity, String email, String code) {
        // The code is typed before the email so that typing the email takes the focus off the code
        // field and triggers its check.
        type(activity, R.id.authentication_edittext, code);
        type(activity, R.id.login_edittext, email);
    }

    /** Types the name and the password on the password screen, then Next. */
    static void logIn(Activity activity, String name, String password) {
        type(activity, R.id.fullname_edittext, name);
        // The password goes into the same field that held the email on the first screen.
        type(activity, R.id.login_edittext, password);
        activity.findViewById(R.id.register_next).performClick();
    }

    /** Fills the password form (the current password or the mailed code, then the new one twice) and saves it. */
    static void savePassword(Activity activity, String current, String password) {
        type(activity, R.id.current_password, current);
        type(activity, R.id.new_pasword, password);
        type(activity, R.id.retype_password, password);
        activity.findViewById(R.id.save_password).performClick();
    }

    /** Waits for the screen to start another, checks which, and returns the intent it started. */
    static Intent nextStarted(Activity activity, Class<? extends Activity> expected) throws Exception {
        // Polls until the shadow records a started activity. peek leaves the entry in place so
        // that the get below can consume it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The XMPP connection of the app's first account. */
    static XMPPTCPConnection firstConnection() {
        // These tests log in a single user, so the first account the iterator yields is that
        // user's.
        return AccountManager.getInstance().getAccount(AccountManager.getInstance().getAllAccounts().iterator().next()).getConnection();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Passes 60000 as the limit to Accounts.await, which leaves time for server round trips.
        Accounts.await(condition, 60000);
    }

    /** Registers; with stopped, the screen is stopped (its state saved) until the password screen is shown. */
    private void registerNewUser(String email, boolean stopped) throws Exception {
        // The code is 1234 followed by its own check digit, so it passes the check and enables
        // Next.
        enterEmailAndCode(activity, email, "1234" + StringIntUtils.checkdigit("1234"));
        assertTrue(view(R.id.register_next).isEnabled());
        view(R.id.register_next).performClick();
        // Pausing, saving state and stopping right after Next means the server's reply reaches a
        // stopped screen. The screen is restarted only after the reply has been applied.
        if (stopped) controller.pause().saveInstanceState(new Bundle()).stop();
        waitUntil(() -> view(R.id.fullname_edittext) != null && view(R.id.fullname_edittext).getVisibility() == View.VISIBLE);
        if (stopped) controller.restart().resume();
        // The password screen must show the temp_password text for a newly registered user.
        assertEquals(activity.getString(R.string.temp_password), ((TextView) view(R.id.register_text)).getText().toString());
    }

    @Test
    public void newUserRegistersAndLogsInWithTheMailedPasswordThenReachesHome() throws Exception {
        registerNewUser("ann@example.com", true);
        // The password is taken from the last mail the server sent to this address that matches
        // "password".
        logIn(activity, "Ann Lee", server.lastMail("ann@example.com", "password"));
        nextStarted(activity, HomeActivity.class);
        // Starting home also finishes the login screen, and the account's connection ends up
        // authenticated.
        assertTrue(activity.isFinishing());
        assertTrue(firstConnection().isAuthenticated());
    }

    @Test
    public void codeFailingItsCheckDigitKeepsNextDisabled() throws Exception {
        int check = StringIntUtils.checkdigit("1234");
        // (check + 1) % 10 is always a different digit from the correct one. For example, a check
        // digit of 9 becomes 0.
        enterEmailAndCode(activity, "cy@example.com", "1234" + (check + 1) % 10);
        assertFalse(view(R.id.register_next).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.layout_incorrect).getVisibility());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        registerNewUser("bob@example.com", false);
        logIn(activity, "Bob Ray", "not-the-password");
        // The refusal appears as a dialog: no activity starts, no account remains, and Next is
        // enabled again for another try.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(AccountManager.getInstance().getAllAccounts().isEmpty());
        assertTrue(view(R.id.register_next).isEnabled());
    }
}
