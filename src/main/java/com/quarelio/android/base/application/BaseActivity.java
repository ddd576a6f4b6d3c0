package com.quarelio.android.base.application;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.dorrotro.android.data.Application;
import com.quarelio.android.base.R;
import com.quarelio.android.base.common.utils.FileUtil;
import com.quarelio.android.securechat.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's activities: the app's config (assets/config.json), a title text shared with
 * fragments, error dialogs, and the fragment switching each host does its own way.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static JSONObject sConfig;
    private String mTitleText;

    /**
     * Returns the config value of the key, or null for a key the config does not hold. The file
     * is read once and kept.
     */
    public static synchronized String getConfigValue(Context context, String key) {
        if (sConfig == null) {
            String json = FileUtil.loadJSONFromAsset(context, BuildConfig.CONFIG_FILE);
            if (json == null) {
                throw new IllegalStateException("Cannot read " + BuildConfig.CONFIG_FILE);
            }
            try {
                sConfig = new JSONObject(json);
            } catch (JSONException e) {
                throw new IllegalStateException("Cannot parse " + BuildConfig.CONFIG_FILE, e);
            }
        }
        return sConfig.optString(key, null);
    }

    public String getConfigValue(String key) {
        // Field initialisers call this before the activity has its context.
        return getConfigValue(getBaseContext() != null ? this : Application.getInstance(), key);
    }

    public String getTitleText() {
        return mTitleText;
    }

    public void setTitleText(String titleText) {
        mTitleText = titleText;
    }

    /**
     * Shows a dialog that OK closes, calling onOk if given; withCancel adds a Cancel button that
     * only closes it.
     */
    public static void showErrorDialog(String title, String message, Context context, DialogInterface.OnClickListener onOk, boolean withCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.commons_ok, onOk)
                .setCancelable(false);
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    protected abstract void showPreview();

    protected abstract void hidePreview();

    protected abstract void switchFragment(Fragment fragment);

    protected abstract void switchFragment(Fragment fragment, String tag, boolean allowStateLoss);
}
