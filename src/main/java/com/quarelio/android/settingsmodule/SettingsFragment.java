/*
 * Shows a settings screen with five rows: email, version, help, change password and sign out.
 * onCreateView inflates the layout and caches each row and its title and subtitle text views.
 * onViewCreated then reads the stored email, fills those views and sets the screen title and
 * heading colour, so it relies on the views cached first. Clicks on the help, change password and
 * sign out rows go to the host activity through SettingsInterface.
 */
package com.quarelio.android.settingsmodule;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarelio.android.base.application.BaseFragment;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.view.SettingsInterface;
import com.quarelio.android.securechat.BuildConfig;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Row containers; each holds a row_title and a row_sub text view and acts as the click target
     * for its row.
     */
    View mSignout;
    View mChangePassword;
    View mHelp;
    View mVersion;
    TextView mTitle;
    View mEmail;

    private TextView mEmailTitle;
    private TextView mVersionTitle;
    private TextView mHelpTitle;
    private TextView mChangePasswordTitle;
    private TextView mSignoutTitle;
    private TextView mEmailContent;
    private TextView mVersionContent;
    private TextView mHelpContent;
    private TextView mChangePasswordContent;
    private TextView mSignoutContent;
    /**
     * Read once in onViewCreated; it is both shown in the email row and passed to the password and
     * sign out actions.
     */
    private String mUserEmail;

    public static Fragment newInstance() {
        Fragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // init views
        mSignout = view.findViewById(R.id.settings_signout_layout);
        mChangePassword = view.findViewById(R.id.settings_change_password_layout);
        mHelp = view.findViewById(R.id.settings_help_layout);
        mVersion = view.findViewById(R.id.settings_version_layout);
        mTitle = (TextView) view.findViewById(R.id.settings_title);
        mEmail = view.findViewById(R.id.settings_email_layout);
        // Every row uses the same child ids, so each lookup starts from its row container to get
        // that row's own text view rather than the first match in the layout.
        mEmailTitle = (TextView) mEmail.findViewById(R.id.row_title);
        mVersionTitle = (TextView) mVersion.findViewById(R.id.row_title);
        mHelpTitle = (TextView) mHelp.findViewById(R.id.row_title);
        mChangePasswordTitle = (TextView) mChangePassword.findViewById(R.id.row_title);
        mSignoutTitle = (TextView) mSignout.findViewById(R.id.row_title);
        mEmailContent = (TextView) mEmail.findViewById(R.id.row_sub);
        mVersionContent = (TextView) mVersion.findViewById(R.id.row_sub);
        mHelpContent = (TextView) mHelp.findViewById(R.id.row_sub);
        mChangePasswordContent = (TextView) mChangePassword.findViewById(R.id.row_sub);
        mSignoutContent = (TextView) mSignout.findViewById(R.id.row_sub);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before setupTextViews so the email row and the click handlers see the same value.
        mUserEmail = SharedPreferencesManager.getSharedPreferences(getContext()).restoreStringValue("prefEmail");
        setupTextViews();
        getActivity().setTitle(getString(R.string.action_settings));
        // Color.parseColor throws IllegalArgumentException if the configured value is not a colour
        // string it accepts, such as "#RRGGBB".
        mTitle.setTextColor(Color.parseColor(getConfigValue("APP_THEME_COLOR")));
    }

    private void setupTextViews() {
        mEmailTitle.setText(getString(R.string.email));
        mVersionTitle.setText(getString(R.string.version));
        mHelpTitle.setText(getString(R.string.help));
        mChangePasswordTitle.setText(getString(R.string.change_password));
        mSignoutTitle.setText(getString(R.string.signout));
        mEmailContent.setText(mUserEmail);
        // Joins version name and code with a dot; name "2.1" and code 14 show as "2.1.14".
        mVersionContent.setText(BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE);
        mHelpContent.setText(getString(R.string.faq_etc));
        // These two rows have no subtitle, so the sub line is removed from the layout rather than
        // left empty.
        mChangePasswordContent.setVisibility(View.GONE);
        mSignoutContent.setVisibility(View.GONE);
        mEmail.setOnClickListener(this);
        mVersion.setOnClickListener(this);
        mHelp.setOnClickListener(this);
        mChangePassword.setOnClickListener(this);
        mSignout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked row by its layout id. The host activity must implement
        // SettingsInterface, or the cast below throws ClassCastException.
        int id = v.getId();
        // email and version rows take no action
        if (id != R.id.settings_email_layout && id != R.id.settings_version_layout) {
            if (id == R.id.settings_help_layout) {
                ((SettingsInterface) getActivity()).showHelpPage();
            } else if (id == R.id.settings_change_password_layout) {
                ((SettingsInterface) getActivity()).showPasswordPage(mUserEmail);
            } else if (id == R.id.settings_signout_layout) {
                ((SettingsInterface) getActivity()).logout(mUserEmail);
            }
        }
    }
}
