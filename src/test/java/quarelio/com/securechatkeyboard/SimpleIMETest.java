/*
 * Creates the keyboard service with Robolectric and binds it to an EditText: BoundKeyboard returns
 * that field's InputConnection, and onCreateInputView is called before any key. Accounts are
 * cleared before and after each test. With ann logged in, keys 2000 and 2001 put two kinds of link
 * into the field, the second one after a name is saved in a dialog. With no account, key 2000 only
 * shows a toast and leaves the text alone.
 */
package quarelio.com.securechatkeyboard;

import static com.dorrotro.android.data.Accounts.await;
import static com.dorrotro.android.data.Accounts.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The secure keyboard's invite keys put invite links into the text field that it types into. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleIMETest {

    /** The keyboard bound to a text field, as the system binds it to the field that has the focus. */
    public static class BoundKeyboard extends SimpleIME {
        /**
         * Set in startKeyboard, because a service built in a test has no system-bound input
         * connection of its own.
         */
        InputConnection field;

        @Override
        public InputConnection getCurrentInputConnection() {
            return field;
        }
    }

    private EditText field;
    private BoundKeyboard keyboard;

    @Before
    public void startKeyboard() {
        AccountManager.getInstance().clearAllAccounts(); // the keyboard uses the first account
        field = new EditText(RuntimeEnvironment.getApplication());
        // The preset text lets the waits tell the keyboard's edit apart from the starting
        // contents.
        field.setText("typed");
        keyboard = Robolectric.buildService(BoundKeyboard.class).create().get();
        keyboard.field = field.onCreateInputConnection(new EditorInfo());
        keyboard.onCreateInputView();
    }

    @After
    public void forgetAccounts() {
        AccountManager.getInstance().clearAllAccounts();
    }

    @Test
    public void theInviteKeyPutsAChatInviteLinkAndTheGroupKeyAGroupInviteLink() throws Exception {
        logIn("ann");
        keyboard.onKey(2000, null);
        // A longer limit, 30000, is passed here, because the link arrives only after work on the
        // logged-in account.
        await(() -> field.getText().length() > 0 && !field.getText().toString().equals("typed"), 30000);
        String link = field.getText().toString();
        // The expected link has 48 lowercase hex digits after ciid, then a hash of 43 word or dash
        // characters followed by "=".
        assertTrue(link, link.matches("https://localhost/chatsecure\\?ciid=[0-9a-f]{48}&hash=[\\w-]{43}="));

        // Makes Settings.canDrawOverlays report true, so the group key can show its dialog from
        // the service.
        ShadowSettings.setCanDrawOverlays(true);
        keyboard.onKey(2001, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_name)).setText("Team B");
        dialog.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // This effectively final copy is needed by the lambda. The wait then looks for a change
        // from the first link, not from "typed".
        String chatLink = link;
        await(() -> field.getText().length() > 0 && !field.getText().toString().equals(chatLink), 30000);
        link = field.getText().toString();
        // The group link has the same 48 hex digit id under giid and no hash part.
        assertTrue(link, link.matches("https://localhost/chatsecure\\?giid=[0-9a-f]{48}"));
    }

    @Test
    public void withNoAccountTheKeyboardRefusesWithItsToast() {
        // No one is logged in here, since startKeyboard cleared every account, so the key shows
        // the toast and the field keeps "typed".
        keyboard.onKey(2000, null);
        assertEquals("Please make sure " + keyboard.getString(R.string.app_name) + " is running.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("typed", field.getText().toString());
    }
}
