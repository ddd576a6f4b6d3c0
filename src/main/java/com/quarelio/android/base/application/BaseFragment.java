/*
 * Gives support fragments the activity's helpers: config lookups and error dialogs go to
 * BaseActivity's static methods, and stripUnderlines rewrites a TextView's link spans.
 */
package com.quarelio.android.base.application;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

/**
 * Base of the app's support fragments: the app's config and error dialogs.
 */
public class BaseFragment extends Fragment {

    protected String getConfigValue(String key) {
        return BaseActivity.getConfigValue(getContext(), key);
    }

    /**
     * OK gets no action and there is no Cancel button, so OK only closes the dialog.
     */
    protected void showErrorDialog(String title, String message, Context context) {
        BaseActivity.showErrorDialog(title, message, context, null, false);
    }

    /**
     * Keeps the text's links working but draws them without an underline.
     */
    protected void stripUnderlines(TextView textView) {
        Spannable text = new SpannableString(textView.getText());
        // Each link is swapped for one with the same URL over the same start and end, so tapping
        // still opens it and only the drawing changes.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setUnderlineText(false);
                }
            }, start, end, 0);
        }
        // The spans were changed on a copy of the text, so the change only shows once the copy is
        // set back.
        textView.setText(text);
    }
}
