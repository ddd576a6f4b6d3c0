package com.dorrotro.android.ui.widget;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.dorrotro.android.R;

//Enable summary update of dialog priority
public class PriorityPreference extends EditTextPreference {
    private final Context context;

    public PriorityPreference(Context context) {
        super(context);
        this.context = context;
    }

    public PriorityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PriorityPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Returning false keeps the value from being stored or passed to listeners. Only whole numbers
     * from -128 to 127 inclusive get through; anything else shows a toast.
     */
    @Override
    protected boolean callChangeListener(Object value) {
        try {
            int priority = Integer.parseInt((String)value);
            if (priority < -128 || priority > 127)
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            Toast.makeText(context, context.getString(R.string.account_invalid_priority), Toast.LENGTH_LONG).show();
            return false;
        }
        return super.callChangeListener(value);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
	    // Non-numeric text is shown as it is. Negative values, e.g. "-5", get the
	    // negative-priority summary formatted with that text.
	    String summary = text;
	    try {
            if (Integer.parseInt(text) < 0) {
		    summary = context.getString(R.string.negative_priotiry_summary, text);
            }
	    } catch (NumberFormatException e) {
		    // Nothing to do.
	    }
	    setSummary(summary);
    }

}
