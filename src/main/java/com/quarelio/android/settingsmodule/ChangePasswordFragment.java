/*
 * Drives a password-change screen that works in two modes: a normal change, where the current
 * password is checked against the stored hash, and a reset, where the first field holds an access
 * code instead. Text watchers record which of the three fields are non-empty as bit flags in one
 * int and enable the save button once all three are set. A save click validates the fields and, if
 * they pass, shows a progress bar and sends the request through the host activity. The outcome
 * comes back as a ChangePasswordEvent on the EventBus, which is only received while the fragment
 * is resumed. On success the host activity is finished; on failure the form's error state is shown
 * again.
 */
package com.quarelio.android.settingsmodule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarelio.android.base.application.BaseActivity;
import com.quarelio.android.base.common.utils.UiUtil;
import com.quarelio.android.base.common.view.SettingsInterface;
import com.quarelio.android.base.event.ChangePasswordEvent;
import com.quarelio.android.base.event.ForceEnterPasswordEvent;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChangePasswordFragment extends Fragment {

    private static final int DRAWABLE_LEFT = 0;
    private static final int DRAWABLE_TOP = 1;
    /**
     * Index into the left, top, right, bottom array returned by getCompoundDrawables, used to find
     * the reveal icon at the end of each field.
     */
    private static final int DRAWABLE_RIGHT = 2;
    private static final int DRAWABLE_BOTTOM = 3;

    /**
     * Each field gets its own bit (1, 16 and 256), so the three flags can be set and cleared on
     * their own; all three set gives 273.
     */
    private static final int CURRENT_PASS_VALID = 1;
    private static final int NEW_PASS_VALID = 1 << 4;
    private static final int RETRY_NEW_PASS_VALID = 1 << 8;
    private static final int ALL_FIELDS_CORRECT_CONDITION = CURRENT_PASS_VALID | NEW_PASS_VALID | RETRY_NEW_PASS_VALID;

    AppCompatEditText mCurrentPassword, mNewPassword, mRetypePassword;
    TextView mSaveButton;
    private boolean isRevealingNewPassword, isRevealingRetypePassword, isRevealingPassword;
    TextView mPassNoMatch, mPassNotLong, mSamePassError;
    TextView mIncorrectPassword;
    private Context mContext;
    private AlertDialog.Builder mAlertBuilder;
    ProgressBar mProgress;
    /**
     * Holds the OR of the per-field flags above; it is updated only by the text watchers and
     * compared in setSaveButtonEnabled.
     */
    private int mGlobalPasswordStatusValue;
    private boolean mIsPasswordReset;

    /**
     * The no-argument form opens the normal change mode.
     */
    public static Fragment newInstance() {
        return newInstance(false);
    }

    public static Fragment newInstance(boolean isResetPassword) {

        Fragment frag = new ChangePasswordFragment();
        Bundle extras = new Bundle();
        // This key is read back in onCreateView; when the arguments are missing, the flag keeps
        // its default of false and the normal mode is used.
        extras.putBoolean("extraIsReset", isResetPassword);
        frag.setArguments(extras);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mIsPasswordReset = args.getBoolean("extraIsReset");
        }
        View view;
        // The two layouts must both define every id looked up below, because the same lookups run
        // for either mode.
        if (mIsPasswordReset) {
            view = inflater.inflate(R.layout.fragment_reset_password, container, false);
        } else {
            view = inflater.inflate(R.layout.change_password_chat, container, false);
        }

        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mSaveButton = (TextView) view.findViewById(R.id.save_password);
        mPassNotLong = (TextView) view.findViewById(R.id.passwords_not_long);
        mPassNoMatch = (TextView) view.findViewById(R.id.passwords_dont_match);
        mIncorrectPassword = (TextView) view.findViewById(R.id.incorrect_login);
        mSamePassError = (TextView) view.findViewById(R.id.passwords_no_change);
        mRetypePassword = (AppCompatEditText) view.findViewById(R.id.retype_password);
        mNewPassword = (AppCompatEditText) view.findViewById(R.id.new_pasword);
        mCurrentPassword = (AppCompatEditText) view.findViewById(R.id.current_password);

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();

        // In reset mode the first field takes an access code, not the current password, so only
        // its hint changes here.
        if (mIsPasswordReset) {
            mCurrentPassword.setHint("Access code");
        }
        int enabledColor = Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR"));
        int disabledColor = Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR_DISABLED"));
        Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR_PRESSED"));
        int themeColor = getResources().getColor(R.color.theme_color);
        UiUtil.tintView(mCurrentPassword, themeColor);
        UiUtil.tintView(mNewPassword, themeColor);
        UiUtil.tintView(mRetypePassword, themeColor);

        // State lists match the first row that fits, so the pressed rows must come before the
        // plain enabled and disabled rows; pressed and unpressed use the same colours here.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed, -android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled}
                },
                new int[]{
                        enabledColor,
                        disabledColor,
                        enabledColor,
                        disabledColor
                }
        );
        mSaveButton.setBackgroundTintList(colorStateList);
        if (!mIsPasswordReset) {
            getActivity().setTitle(getString(R.string.change_password));
        } else {
            getActivity().setTitle("Reset Password");
        }
        setupEditTextListeners();
        setupRevealListeners();
        // The host activity must implement SettingsInterface, or the casts in this handler throw
        // ClassCastException.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check if passwords are valid and if current password is OK
                if (!mIsPasswordReset && areFieldsValid() && isEnteredPasswordOk()) {
                    // Disabling the button here stops a second request while one is in flight.
                    showLoader();
                    ((SettingsInterface) getActivity()).changePassordRequest(mCurrentPassword.getText().toString(), mNewPassword.getText().toString());
                    //reset mode with valid fields
                } else if (mIsPasswordReset && areFieldsValid()) {
                    showLoader();
                    ((SettingsInterface) getActivity()).changePassordRequest(mCurrentPassword.getText().toString(), mNewPassword.getText().toString());
                    //reset mode with invalid fields
                } else if (mIsPasswordReset && !areFieldsValid()) {
                    setupErrorView();
                } else {
                    setupErrorView();
                }
            }
        });

    }

    private void setupRevealListeners() {
        // A tap counts as a hit on the reveal icon when it is released at or to the right of the
        // field's right edge minus the icon's width; for example, with a right edge of 600 and a
        // 48-wide icon, any raw X of 552 or more toggles. Changing the input type switches between
        // masked and visible text, and the boolean records which one is showing.
        mCurrentPassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // No icon is set while the field is empty (see showHideReveal), so touches
                    // then fall through and are handled normally.
                    if (mCurrentPassword.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                        if (event.getRawX() >= (mCurrentPassword.getRight() -
                                mCurrentPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            if (!isRevealingPassword) {
                                mCurrentPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            } else {
                                mCurrentPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                            isRevealingPassword = !isRevealingPassword;

                            // Returning true consumes the release, so the tap on the icon does not
                            // also move the cursor.
                            return true;
                        }
                    }

                }
                return false;
            }
        });
        mNewPassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mNewPassword.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                        if (event.getRawX() >= (mNewPassword.getRight() -
                                mNewPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            if (!isRevealingNewPassword) {
                                mNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            } else {
                                mNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                            isRevealingNewPassword = !isRevealingNewPassword;

                            return true;
                        }
                    }

                }
                return false;
            }
        });
        mRetypePassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mRetypePassword.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                        if (event.getRawX() >= (mRetypePassword.getRight() -
                                mRetypePassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            if (!isRevealingRetypePassword) {
                                mRetypePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            } else {
                                mRetypePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                            isRevealingRetypePassword = !isRevealingRetypePassword;

                            return true;
                        }
                    }

                }
                return false;
            }
        });
    }

    /**
     * Clearing the drawables first means no field starts with a reveal icon, which keeps the touch
     * listeners inactive until text is typed.
     */
    private void setupEditTextListeners() {
        mCurrentPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mNewPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mRetypePassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        mCurrentPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides all inline errors and returns the tints to the theme colour, so a
                // stale message never stays next to changed text.
                hideAllErrorMsg();
                showHideReveal(s, mCurrentPassword);
                if (isFieldValid(s.toString())) {
                    // Setting or clearing only this field's bit leaves the other two fields' state
                    // unchanged.
                    mGlobalPasswordStatusValue |= CURRENT_PASS_VALID;
                } else {
                    mGlobalPasswordStatusValue &= ~CURRENT_PASS_VALID;
                }
                setSaveButtonEnabled();
            }
        });
        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideAllErrorMsg();
                showHideReveal(s, mNewPassword);
                if (isFieldValid(s.toString())) {
                    mGlobalPasswordStatusValue |= NEW_PASS_VALID;
                } else {
                    mGlobalPasswordStatusValue &= ~NEW_PASS_VALID;
                }
                setSaveButtonEnabled();
            }
        });
        mRetypePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideAllErrorMsg();
                showHideReveal(s, mRetypePassword);
                if (isFieldValid(s.toString())) {
                    mGlobalPasswordStatusValue |= RETRY_NEW_PASS_VALID;
                } else {
                    mGlobalPasswordStatusValue &= ~RETRY_NEW_PASS_VALID;
                }
                setSaveButtonEnabled();
            }
        });

    }

    /**
     * Shows the reveal icon only while the field holds text; clearing the field also turns off the
     * icon hit test in setupRevealListeners.
     */
    private void showHideReveal(Editable s, EditText editText) {
        if (s.toString().length() > 0) {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reveal, 0);
        } else {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Only checks that the field is not empty; the length rule for the new password is applied
     * separately in areFieldsValid.
     */
    private boolean isFieldValid(String strValue) {
        return strValue != null && strValue.length() >= 1;
    }

    /**
     * Enabled only when the flag word is exactly 273, meaning all three fields are non-empty; the
     * extra length checks on the two new-password fields repeat what their flags already say.
     */
    private void setSaveButtonEnabled() {
        String newPasswordStr = mNewPassword.getText().toString();
        String retypePasswordStr = mRetypePassword.getText().toString();
        if ((mGlobalPasswordStatusValue == ALL_FIELDS_CORRECT_CONDITION) && newPasswordStr.length() > 0 && retypePasswordStr.length() > 0) {
            mSaveButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error message is
     * shown at a time: current password or access code, then a minimum length of 8 for the new
     * password, then that the new password differs from the current one, then that the retyped
     * value matches exactly.
     */
    private boolean areFieldsValid() {

        String currentPasswordHash = User.getInstance().getPassHash();
        String pass = "";
        try {
            // The stored hash is compared without regard to case, so upper- and lower-case hex
            // digests both match.
            pass = SHA1.hash_output_b16(mCurrentPassword.getText().toString());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String currentPassword = mCurrentPassword.getText().toString();
        String newPassword = mNewPassword.getText().toString();
        String newRetypePassword = mRetypePassword.getText().toString();

        // Only normal mode compares against the stored hash; reset mode just requires a non-empty
        // access code.
        if (!mIsPasswordReset && !pass.equalsIgnoreCase(currentPasswordHash)) {
            showWrongCurrentPassword();
            return false;
        } else if (mIsPasswordReset && !isFieldValid(currentPassword)) {
            showWrongCurrentPassword();
            return false;
        }

        if (newPassword.length() < 8) {
            showNewPasswordsTooSmall();
            return false;
        }
        // This comparison ignores case, so "Secret12" against a current value of "secret12" is
        // rejected as unchanged, while the retype check below is case-sensitive.
        if (newPassword.equalsIgnoreCase(currentPassword)) {
            showNewEqualsOld();
            return false;
        }

        if (!newRetypePassword.equals(newPassword)) {
            showNewPasswordsDontMatch();
            return false;
        }

        return true;
    }

    /**
     * Computes the same hash comparison as the first check in areFieldsValid, but shows no error
     * on failure.
     */
    private boolean isEnteredPasswordOk() {
        String currentPasswordHash = User.getInstance().getPassHash();
        String pass = "";
        try {
            pass = SHA1.hash_output_b16(mCurrentPassword.getText().toString());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (pass.equalsIgnoreCase(currentPasswordHash)) {
            return true;
        } else {
            return false;
        }

    }

    private void showWrongCurrentPassword() {
        // The message text is replaced only in reset mode; in normal mode the layout's own text is
        // kept.
        if (mIsPasswordReset) {
            mIncorrectPassword.setText("Incorrect access code");
        }
        hideAllErrorMsg();
        mIncorrectPassword.setVisibility(View.VISIBLE);
        // Each show* method first calls hideAllErrorMsg so only one message is visible, then tints
        // just the field at fault with the configured error colour.
        int errorColor = Color.parseColor(getConfigValue("APP_INLINE_ERROR_TEXT_COLOR"));
        UiUtil.tintView(mCurrentPassword, errorColor);
    }

    private void showNewPasswordsDontMatch() {
        hideAllErrorMsg();
        mPassNoMatch.setVisibility(View.VISIBLE);
        int errorColor = Color.parseColor(getConfigValue("APP_INLINE_ERROR_TEXT_COLOR"));
        UiUtil.tintView(mRetypePassword, errorColor);
    }

    private void showNewPasswordsTooSmall() {
        hideAllErrorMsg();
        mPassNotLong.setVisibility(View.VISIBLE);
        int errorColor = Color.parseColor(getConfigValue("APP_INLINE_ERROR_TEXT_COLOR"));
        UiUtil.tintView(mNewPassword, errorColor);
    }

    private void showNewEqualsOld() {
        hideAllErrorMsg();
        mSamePassError.setVisibility(View.VISIBLE);
        int errorColor = Color.parseColor(getConfigValue("APP_INLINE_ERROR_TEXT_COLOR"));
        UiUtil.tintView(mNewPassword, errorColor);
    }

    private void hideAllErrorMsg() {
        mSamePassError.setVisibility(View.GONE);
        mIncorrectPassword.setVisibility(View.GONE);
        mPassNoMatch.setVisibility(View.GONE);
        mPassNotLong.setVisibility(View.GONE);
        int themeColor = getResources().getColor(R.color.theme_color);
        UiUtil.tintView(mCurrentPassword, themeColor);
        UiUtil.tintView(mNewPassword, themeColor);
        UiUtil.tintView(mRetypePassword, themeColor);
    }

    /**
     * The save button stays disabled after this until a text change runs setSaveButtonEnabled
     * again; setupErrorView hides the progress bar but does not re-enable the button.
     */
    private void showLoader() {
        mSaveButton.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Posted to the UI thread because it can be called from the event handler. Running
     * areFieldsValid here is what puts the right inline error back on screen, and its boolean
     * result is not used.
     */
    public void setupErrorView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCurrentPassword.requestFocus();
                areFieldsValid();
                mCurrentPassword.setTextColor(getResources().getColor(R.color.black));
                mNewPassword.setTextColor(getResources().getColor(R.color.black));
                mRetypePassword.setTextColor(getResources().getColor(R.color.black));
                mProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The default OK listener clears the builder field, which allows the next dialog to be shown.
     */
    protected void showErrorDialog(final String title, final String message, final Context context) {
        DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mAlertBuilder = null;
            }
        };
        showErrorDialog(title, message, context, okayListener);
    }

    protected void showErrorDialog(final String title, final String message, final Context context, final DialogInterface.OnClickListener okayListener) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While a dialog from this fragment is open, further requests are dropped. With a
                // custom listener, the guard is released only if that listener clears
                // mAlertBuilder.
                if (mAlertBuilder != null) {
                    return;
                }
                mAlertBuilder = new AlertDialog.Builder(context);
                mAlertBuilder.setTitle(title)
                        .setPositiveButton(R.string.commons_ok, okayListener)
                        .setMessage(message).setCancelable(false);
                mAlertBuilder.create().show();
            }
        });
    }

    protected String getTitle() {
        return ((BaseActivity) getActivity()).getTitleText();
    }

    protected void setTitle(String input) {
        ((BaseActivity) getActivity()).setTitleText(input);
    }

    /**
     * Returns an empty string when the fragment is detached or its host is not a BaseActivity.
     */
    protected String getConfigValue(String key) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getConfigValue(key);
        }
        return "";
    }

    @Subscribe
    public void onChangePasswordEvent(ChangePasswordEvent event) {
        if (event.isSuccess()) {
            if (mIsPasswordReset) {
                EventBus.getDefault().post(new ForceEnterPasswordEvent(event.getNewClearPass()));
            }
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            if (mIsPasswordReset) {
                setupErrorView();
                showWrongCurrentPassword();
            } else {
                showErrorDialog(getString(R.string.change_password_failure), getString(R.string.password_not_changed), mContext);
                setupErrorView();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to the resumed state, so an event posted while the fragment is
        // paused is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
