/*
 * Tests the home screen's settings tab after a launcher login. logIn drives LoginActivity through
 * to HomeActivity, builds home from the intent that was started, and keeps each controller in
 * screens so tearDown can destroy it. The password test changes the password through
 * ResetPasswordActivity. It checks that a wrong current password sends no QI IQ, that the right
 * one sends some and rewrites the stored key file, and then logs out and logs in again with the
 * new password. The avatar test feeds a camera result to home and waits until the account's vCard
 * holds avatar bytes.
 */
package com.quarelio.android.loginmodule.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dorrotro.android.data.account.AccountManager;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.base.xmpp.smack.packets.qi.QiIQ;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.HomeActivity;
import com.quarelio.android.loginmodule.login.ui.ResetPasswordActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/** The settings tab and its password change: a user logged in from the launcher, on home's settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private XmppServer server;
    /**
     * A login fills slots screen and screen + 1, so logins at 0 and at 2 use all four.
     */
    private ActivityController<?>[] screens = new ActivityController<?>[4];
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        // Reset for each test because the stored login state outlives the activities.
        SharedPreferencesManager.getSharedPreferences(RuntimeEnvironment.getApplication()).forceLogout();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            if (screen != null) screen.pause().stop().destroy();
        }
        AccountManager.getInstance().clearAllAccounts();
    }


    /** Logs in from the launcher (the intent it was started with, if any) and opens the home screen it starts. */
    private HomeActivity logIn(int screen, Intent launcher, String email, String password) throws Exception {
        // The launcher is null for a first login and is the intent home started after a logout.
        screens[screen] = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        LoginActivity login = (LoginActivity) screens[screen].get();
        LoginActivityTest.enterEmailAndCode(login, email, "1234" + StringIntUtils.checkdigit("1234"));
        login.findViewById(R.id.register_next).performClick();
        // Accepting either screen lets the same helper serve a new user's first login and a known
        // user's later one.
        LoginActivityTest.waitUntil(() -> login.findViewById(R.id.fullname_edittext).getVisibility() == View.VISIBLE // a new user
                || login.findViewById(R.id.forgot_password_text).getVisibility() == View.VISIBLE); // a known one
        // A null password means the temporary password from the server's last matching mail.
        LoginActivityTest.logIn(login, "Cal Lee", password == null ? server.lastMail(email, "password") : password);
        Intent intent = LoginActivityTest.nextStarted(login, HomeActivity.class);
        // Robolectric only records the start, so home is built here from the recorded intent.
        screens[screen + 1] = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return (HomeActivity) screens[screen + 1].get();
    }

    @Test
    public void passwordChangedOnTheSettingsTabLogsInAfterLogOutAndAWrongCurrentOneIsNotSent() throws Exception {
        String email = "cal@example.com";
        home = logIn(0, null, email, null);
        String password = server.lastMail(email, "password");
        // The name typed at login appearing in the settings tab shows the profile has loaded.
        LoginActivityTest.waitUntil(() -> "Cal Lee".equals(((TextView) home.findViewById(R.id.input_name)).getText().toString()));
        assertEquals(email, ((TextView) home.findViewById(R.id.input_email)).getText().toString());
        assertEquals("1.1.4.336", ((TextView) home.findViewById(R.id.textview_version)).getText().toString());

        home.findViewById(R.id.change_pass).performClick();
        // The result of this start is later handed back to home with receiveResult using the same
        // intent.
        ShadowActivity.IntentForResult change = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(20, change.requestCode);
        shadowOf(home).getNextStartedActivity(); // the same start, listed once more
        ActivityController<ResetPasswordActivity> reset = Robolectric.buildActivity(ResetPasswordActivity.class, change.intent).setup();
        // The file read as kpart1 is stored under the current password, so its bytes are expected
        // to change when the password does.
        File kpart1 = new File(new SystemProperties().getCryptoDirPath(home), "a.txt");
        byte[] underOldPassword = Files.readAllBytes(kpart1.toPath());
        // Kept so the new connection can be told apart from this one after the re-login.
        XMPPTCPConnection beforeChange = LoginActivityTest.firstConnection();
        AtomicInteger sent = new AtomicInteger();
        // Counts every QiIQ stanza the connection sends from this point on.
        LoginActivityTest.firstConnection().addPacketSendingListener(stanza -> sent.incrementAndGet(), new StanzaTypeFilter(QiIQ.class));
        LoginActivityTest.savePassword(reset.get(), "not-" + password, "new-password-1");
        assertEquals(View.VISIBLE, reset.get().findViewById(R.id.incorrect_login).getVisibility());
        // The pause gives any background send time to happen before asserting that none did.
        Thread.sleep(500);
        assertEquals(0, sent.get());

        LoginActivityTest.savePassword(reset.get(), password, "new-password-1");
        LoginActivityTest.waitUntil(() -> reset.get().isFinishing());
        assertTrue(sent.get() > 0);
        assertFalse(Arrays.equals(underOldPassword, Files.readAllBytes(kpart1.toPath())));
        // Passes the reset screen's result code back to home as the system would, which makes home
        // show the password_changed dialog.
        shadowOf(home).receiveResult(change.intent, shadowOf(reset.get()).getResultCode(), null);
        reset.pause().stop().destroy();
        AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.password_changed), ((TextView) told.findViewById(android.R.id.message)).getText().toString());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for a connection other than beforeChange keeps the old connection, which is
        // still authenticated, from satisfying the wait.
        LoginActivityTest.waitUntil(() -> LoginActivityTest.firstConnection() != beforeChange // logged in again
                && LoginActivityTest.firstConnection().isAuthenticated());

        home.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the logout that confirming the dialog posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AccountManager.getInstance().getAllAccounts().isEmpty());
        // Logout must also remove the stored hash kept under the email followed by passHash.
        assertNull(SharedPreferencesManager.getSharedPreferences(home).restoreStringValue(email + "passHash"));
        Intent launcher = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(home.isFinishing());

        // Slots 2 and 3 hold the second login, made from the launcher intent home started and
        // using the new password.
        logIn(2, launcher, email, "new-password-1");
        assertTrue(LoginActivityTest.firstConnection().isAuthenticated());
    }

    @Test
    public void aPictureFromTheCameraBecomesTheAvatarOfTheUsersVCard() throws Exception {
        home = logIn(0, null, "dee@example.com", null);
        home.findViewById(R.id.img_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        // The bitmap is returned in the data extra, the form a camera thumbnail result takes.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        LoginActivityTest.waitUntil(() -> {
            // Reloads the vCard from the server on each poll until it carries avatar bytes.
            byte[] avatar = VCardManager.getInstanceFor(LoginActivityTest.firstConnection()).loadVCard().getAvatar();
            return avatar != null && avatar.length > 0;
        });
    }
}
