/*
 * Puts HelpFragment into a bare AppCompatActivity and checks that three rows show the expected
 * email, phone and FAQ address in their sub-text. It also checks that clicking the FAQ row starts
 * an ACTION_VIEW intent on that address. The helper sub looks up the row by id and reads its
 * row_sub TextView.
 */
package com.quarelio.android.settingsmodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help page shows the support contact details of the app's config (assets/config.json). */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void showsTheConfiguredContactDetails() {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        // commitNow creates the fragment's views before the lookups below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HelpFragment()).commitNow();

        assertEquals("support@example.com", sub(host, R.id.help_email));
        assertEquals("+1 555 0100", sub(host, R.id.help_phone));
        assertEquals("https://www.example.com/faq", sub(host, R.id.help_faq));
        host.findViewById(R.id.help_faq).performClick();
        // The shadow records the started intent instead of opening anything, so its action and
        // data can be read.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/faq", opened.getDataString());
    }

    private static String sub(AppCompatActivity host, int row) {
        View rowView = host.findViewById(row);
        return ((TextView) rowView.findViewById(R.id.row_sub)).getText().toString();
    }
}
