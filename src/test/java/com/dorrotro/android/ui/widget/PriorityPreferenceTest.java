/*
 * Hosts a PriorityPreference in a PreferenceFragment of a bare Activity and drives its dialog as a
 * user would: open it, type a value, press OK. An out-of-range value such as 128 is refused with a
 * toast, and the stored text stays at its default of "0". A negative value such as -5 is kept,
 * saved to the shared preferences and shown with the negative-priority summary.
 */
package com.dorrotro.android.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.dorrotro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The priority field, as a settings screen hosts it: a typed value goes through its dialog's OK button. */
@RunWith(RobolectricTestRunner.class)
public class PriorityPreferenceTest {
    /**
     * An empty fragment is enough, since the test builds its preference screen by hand.
     */
    public static class Screen extends PreferenceFragment {
    }

    @Test
    public void refusesOutOfRangeAndKeepsNegativePriority() {
        Activity host = Robolectric.setupActivity(Activity.class);
        PreferenceFragment fragment = new Screen();
        // commitNow attaches the fragment at once, so its PreferenceManager is ready for the next
        // line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(host);
        fragment.setPreferenceScreen(screen);
        PriorityPreference priority = new PriorityPreference(host);
        priority.setKey("priority");
        priority.setDefaultValue("0");
        screen.addPreference(priority);

        type(screen, priority, "128");
        assertEquals("0", priority.getText());
        assertEquals(host.getString(R.string.account_invalid_priority), ShadowToast.getTextOfLatestToast());

        type(screen, priority, "-5");
        assertEquals("-5", priority.getText());
        assertEquals("-5", screen.getSharedPreferences().getString("priority", null));
        assertEquals(host.getString(R.string.negative_priotiry_summary, "-5"), priority.getSummary().toString());
    }

    private static void type(PreferenceScreen screen, PriorityPreference priority, String value) {
        // Clicking position 0 opens the priority preference, the only one on the screen, and shows
        // its dialog.
        screen.onItemClick(null, null, 0, 0);
        priority.getEditText().setText(value);
        // The OK click goes straight to the preference, which checks the typed value and stores it
        // or refuses it.
        priority.onClick(priority.getDialog(), DialogInterface.BUTTON_POSITIVE);
        priority.getDialog().dismiss();
        // Runs pending main-looper work so the toast and preference updates are done before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
