/*
 * Lets the user register a device with an email address and, when configured, an auth code, and
 * passes both to the host activity's register callback. Background and logo are looked up by
 * drawable name from config values, and button colours, status tints and the terms link also come
 * from config. The auth code is checked locally against a trailing check character when its field
 * loses focus, and the result toggles the verified and invalid rows and the button. onResume
 * decides whether the code field is shown at all, and showLoader and hideLoader lock and unlock
 * the form around a request.
 */
package com.quarelio.android.loginmodule.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quarelio.android.base.application.BaseFragment;
import com.quarelio.android.base.common.ShowHideLoader;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.base.common.utils.UiUtil;
import com.quarelio.android.base.common.view.EditTextBackEvent;
import com.quarelio.android.loginmodule.R;

public class RegisterDeviceFragment extends BaseFragment implements ShowHideLoader {

    /**
     * All of these are bound in onCreateView, and the later lifecycle callbacks and listeners
     * assume that has already happened.
     */
    EditTextBackEvent mEmailEditText, mAuthEditText;
    TextView mTerms, registerText;
    LinearLayout mTermsLayout, powered_by;
    Button mButton;
    ScrollView mRootView;
    ProgressBar mProgressBar;
    LinearLayout mVerifiedLayout, mInvalidLayout;
    ImageView logo;

    public static Fragment newInstance() {
        return new RegisterDeviceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        mEmailEditText = (EditTextBackEvent) view.findViewById(R.id.login_edittext);
        mTerms = (TextView) view.findViewById(R.id.terms_and_co_textview);
        mTermsLayout = (LinearLayout) view.findViewById(R.id.terms_textview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mButton = (Button) view.findViewById(R.id.register_next);
        mAuthEditText = (EditTextBackEvent) view.findViewById(R.id.authentication_edittext);
        mRootView = (ScrollView) view.findViewById(R.id.login_background);
        mVerifiedLayout = (LinearLayout) view.findViewById(R.id.layout_verified);
        mInvalidLayout = (LinearLayout) view.findViewById(R.id.layout_incorrect);
        registerText = (TextView) view.findViewById(R.id.register_text);
        logo = view.findViewById(R.id.logo);
        powered_by = view.findViewById(R.id.powered_by);
        // Prefills the email saved under "prefEmail"; a null or empty value leaves the field as
        // inflated.
        String emailVal = SharedPreferencesManager.getSharedPreferences(getActivity()).restoreStringValue("prefEmail");
        if (emailVal != null && emailVal.length() > 0){
            mEmailEditText.setText(emailVal);
        }
            // Spaces are stripped from the code here as in checkIfAuthCodeValid, so a code typed
            // as "1234 5" is sent as "12345"; the email is sent unchanged.
            mButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LoginInterface) getActivity()).register(
                                mEmailEditText.getText().toString(),
                                mAuthEditText.getText().toString().replace(" ","")
                        );
                    }
                }
            );
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        final Context context = getContext();

        mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the email field submits only when the button is enabled and hides the
                // keyboard either way; other actions return false so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mButton.isEnabled()) {
                        mButton.performClick();
                    }
                    UiUtil.hideKeyboard(getActivity());
                    return true;
                } else {
                    return false;
                }
            }
        });

        String bgName = getConfigValue("LOGIN_BACKGROUND_ID");
        // getIdentifier returns 0 when no drawable has the configured name, and
        // ContextCompat.getDrawable then throws, so the config value must name a drawable in this
        // package.
        int resId = getResources().getIdentifier(bgName, "drawable", getActivity().getPackageName());
        mRootView.setBackground(ContextCompat.getDrawable(getContext(), resId));

        String logoName = getConfigValue("LOGIN_LOGO_ID");
        int logoId = getResources().getIdentifier(logoName, "drawable", getActivity().getPackageName());
        logo.setImageResource(logoId);

        // parseBoolean is true only for "true" in any case, so any other value, including null,
        // hides the powered-by row.
        boolean hidePowered = Boolean.parseBoolean(getConfigValue("SHOW_POWERED"));
        powered_by.setVisibility(hidePowered?View.VISIBLE:View.GONE);


        if ("regular".equalsIgnoreCase("clientbank")) {
            mTermsLayout.setVisibility(View.GONE);
        }

        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the keyboard is hidden every touch is consumed and the form can't scroll;
                // while it is shown the touch falls through to normal scrolling.
                return !UiUtil.isKeyboardVisible(getActivity());
            }
        });

        mButton.setTextColor(Color.parseColor(getConfigValue("APP_THEME_TEXT_COLOR")));
        StateListDrawable states = new StateListDrawable();
        ColorDrawable bg  = new ColorDrawable(Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR")));
        // Alpha 102 of 255 makes both button colours about 40% opaque.
        bg.setAlpha(102);
        ColorDrawable bgpress  = new ColorDrawable(Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR_PRESSED")));
        bgpress.setAlpha(102);
        // The pressed state must be added first: StateListDrawable uses the first matching entry,
        // and the empty state set added after it matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, UiUtil.getButtonShape(bgpress, context));
        states.addState(new int[]{}, UiUtil.getButtonShape(bg, context));
        mButton.setBackground(states);

        // The configured APP_TERMS value becomes the href of a bold link, and LinkMovementMethod
        // is what makes that link respond to taps.
        String linkVal = "<b><a href='"+getConfigValue("APP_TERMS")+"'>"+getString(R.string.terms)+"</a></b>";
        mTerms.setText(Html.fromHtml(linkVal));
        mTerms.setLinkTextColor(Color.WHITE);
        mTerms.setMovementMethod(LinkMovementMethod.getInstance());
        stripUnderlines(mTerms);

        setupAuthCodeEditText();



        if ("release".equals("debug")) {
            mAuthEditText.setText("AUTH_CODE_PLACEHOLDER");
            mEmailEditText.setText("tester@mail.example");
        }


    }

    private void setupAuthCodeEditText() {
        mAuthEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        UiUtil.tintView(mAuthEditText, Color.WHITE);
        UiUtil.tintView(mEmailEditText, Color.WHITE);
        mAuthEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only on focus loss; regaining focus clears both status rows and
                // disables the button, so every edit starts from a neutral, disabled state.
                if (!hasFocus) {
                    String authCode = ((EditText) v).getText().toString();
                    checkIfAuthCodeValid(authCode);
                } else {
                    UiUtil.tintView(mAuthEditText, Color.WHITE);
                    mButton.setEnabled(false);

                    mInvalidLayout.setVisibility(View.GONE);
                    mVerifiedLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * After spaces are removed, the last character is compared case-insensitively with
     * StringIntUtils.checkdigit of the rest, so for "1234 5" the body is "1234" and the check
     * character is "5". Codes shorter than five characters after stripping count as invalid, and
     * so does any exception from the check.
     */
    private void checkIfAuthCodeValid(String authCode) {
        authCode = authCode.replace(" ", "");

        if (authCode.length() >= 5) {
            try {
                String checkdigit = String.valueOf(StringIntUtils.checkdigit(authCode.substring(0, authCode.length()-1)));
                String checkChar = String.valueOf(authCode.charAt(authCode.length()-1));
                if (checkdigit.equalsIgnoreCase(checkChar)) {
                    showAuthCodeValid();
                } else {
                    showAuthCodeInvalid();
                }

            } catch (Exception e) {
                showAuthCodeInvalid();
                e.printStackTrace();
            }
        } else {
            showAuthCodeInvalid();
        }
    }

    /**
     * The invalid and valid states mirror each other in the button state, in which status row
     * shows, and in the config colour used to tint the code field.
     */
    private void showAuthCodeInvalid() {
        mButton.setEnabled(false);
        mInvalidLayout.setVisibility(View.VISIBLE);
        mVerifiedLayout.setVisibility(View.GONE);
        UiUtil.tintView(mAuthEditText, Color.parseColor(getConfigValue("COLOR_INVALID")));
    }

    private void showAuthCodeValid() {
        mButton.setEnabled(true);
        mInvalidLayout.setVisibility(View.GONE);
        mVerifiedLayout.setVisibility(View.VISIBLE);
        UiUtil.tintView(mAuthEditText, Color.parseColor(getConfigValue("COLOR_VALID")));
    }

    /**
     * Blanks the button label and locks both fields while the progress bar shows; hideLoader
     * reverses each step and restores the "next" label.
     */
    @Override
    public void showLoader() {
        mProgressBar.setVisibility(View.VISIBLE);
        mButton.setEnabled(false);
        mButton.setText("");
        mEmailEditText.setEnabled(false);
        mAuthEditText.setEnabled(false);

    }

    @Override
    public void hideLoader() {
        mProgressBar.setVisibility(View.GONE);
        mButton.setEnabled(true);
        mButton.setText(getString(R.string.next));
        mEmailEditText.setEnabled(true);
        mAuthEditText.setEnabled(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        // If codes are required and one is already saved, only the email is asked for and the
        // button is enabled. If codes are required, none is saved and the field already holds
        // text, that text is re-checked so the rows and button match it. In any other case,
        // including SHOULD_USE_AUTHCODE not being "true", the code field is shown and the button
        // starts disabled.
        boolean requireAuthCode = Boolean.parseBoolean(getConfigValue("SHOULD_USE_AUTHCODE"));
        String savedAuthCode = SharedPreferencesManager.getSharedPreferences(getContext()).restoreStringValue("authCodePref");
        String authCodeVal = mAuthEditText.getText().toString();
        if(requireAuthCode && savedAuthCode != null && savedAuthCode.length() > 0) {
            mAuthEditText.setVisibility(View.GONE);
            registerText.setText(R.string.enter_email);
            mButton.setEnabled(true);
        } else if(requireAuthCode && (savedAuthCode == null || savedAuthCode.length() == 0) && authCodeVal.length() > 0) {
            checkIfAuthCodeValid(authCodeVal);
        }  else {
            registerText.setText(R.string.enter_auth_code);
            mAuthEditText.setVisibility(View.VISIBLE);
            mButton.setEnabled(false);
        }

        //scrollview jumps to the bottom where the edittext is focused, so scroll it back to the top.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                mRootView.scrollTo(0, 0);
            }
        });
    }
}
