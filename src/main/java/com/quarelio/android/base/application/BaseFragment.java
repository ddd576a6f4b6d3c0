package com.quarelio.android.base.application;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.quarelio.android.base.R;

/**
 * Base of the app's support fragments: the app's config and error dialogs.
 */
public class BaseFragment extends Fragment {

    protected String getConfigValue(String key) {
        return BaseActivity.getConfigValue(getContext(), key);
    }

    protected void showErrorDialog(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.commons_ok, null)
                .setCancelable(false)
                .show();
    }
}
