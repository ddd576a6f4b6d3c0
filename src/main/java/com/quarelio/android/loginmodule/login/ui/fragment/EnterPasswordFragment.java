/*
 * Runs the password step of the login flow, and for new users also a name field and an avatar
 * picker in a bottom sheet. newInstance packs the email and the new-user flag into arguments.
 * onCreateView binds the views and the submit handler; onViewCreated reads the arguments, styles
 * the screen from config values and wires the forgot-password, keyboard and avatar listeners.
 * Submitting passes the name, email and password to the host activity through LoginInterface. A
 * reader flag, taken from the process name, decides whether the password is hashed first and
 * whether the forgot link resends or resets it.
 */
package com.quarelio.android.loginmodule.login.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quarelio.android.base.application.BaseFragment;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.ShowHideLoader;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.utils.UiUtil;
import com.quarelio.android.base.common.view.EditTextBackEvent;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.LoginInterface;
import com.quarelio.android.loginmodule.login.ui.ChangeAvatarInterface;
import com.quarelio.android.loginmodule.login.ui.ResetPasswordActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * The host activity must implement PasswordFragmentListener, LoginInterface and
 * ChangeAvatarInterface, because each is cast from the host without a check; a host lacking one
 * throws ClassCastException at attach or on the first matching tap.
 */
public class EnterPasswordFragment extends BaseFragment implements ShowHideLoader{

    /**
     * Bound in onCreateView but hidden in onViewCreated; showLoader and hideLoader still toggle
     * whether it is enabled.
     */
    EditTextBackEvent mAuthEditText;
    EditTextBackEvent mEditText;
    EditTextBackEvent mNameEditText;
    LinearLayout mTerms;
    Button mButton;
    ProgressBar mProgressBar;
    ScrollView mRootView;
    TextView mTitle;
    TextView mForgotText;
    private LinearLayout mLinear;
    private String mEmail;
    /**
     * Starts from the arguments, but onViewCreated overwrites it with the User singleton's flag,
     * so the singleton decides whether the name field and avatar show.
     */
    private boolean mIsNew;
    /**
     * Set only by updateUiAfterSend in reader mode; it makes the forgot link resend and titles the
     * dialog as a resend.
     */
    private boolean shouldResend;
    private ImageView logo;
    private PasswordFragmentListener listener;
    private BottomSheetBehavior mBottomSheetBehavior;
    private CircleImageView avatar;
    private FrameLayout avatarFrame;
    private boolean mIsReader;
    /**
     * Static, so it outlives this instance and every EnterPasswordFragment shares it; the dialog's
     * OK sets it when it launches the reset screen, and only setIsReset changes it otherwise.
     */
    private static boolean isResetPassword;
    /**
     * Non-null while the send-email dialog is up; showSendEmailDialog checks it to avoid stacking
     * a second dialog, and the OK button clears it.
     */
    private AlertDialog.Builder mAlertBuilder;

    public interface PasswordFragmentListener {
        void registerPasswordFragment(EnterPasswordFragment enterPasswordFragment);
        void unregisterPasswordFragment();
    }

    /**
     * With the support Fragment, super.onAttach(Context) forwards to onAttach(Activity) when an
     * activity hosts the fragment, so registerPasswordFragment can run twice with the same
     * fragment and the host must tolerate that.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        listener = (PasswordFragmentListener) activity;
        listener.registerPasswordFragment(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (PasswordFragmentListener) activity;
        listener.registerPasswordFragment(this);
    }

    @Override
    public void onDetach() {
        // Unregisters before clearing so the host drops its reference; the null check makes a
        // repeated detach do nothing.
        if (listener != null) {
            listener.unregisterPasswordFragment();
            listener = null;
        }

        super.onDetach();
    }

    /**
     * Arguments survive recreation; onViewCreated reads the same two keys back, so the key names
     * here and there must match.
     */
    public static Fragment newInstance(String email, boolean isNew) {
        Bundle args = new Bundle();
        args.putString("extraEmail", email);
        args.putBoolean("extraIsNew", isNew);
        Fragment fragment = new EnterPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        mTitle = (TextView) view.findViewById(R.id.register_text);
        mEditText = (EditTextBackEvent) view.findViewById(R.id.login_edittext);
        mNameEditText = (EditTextBackEvent) view.findViewById(R.id.fullname_edittext);
        mButton = (Button) view.findViewById(R.id.register_next);
        mForgotText = (TextView)view.findViewById(R.id.forgot_password_text);
        mTerms = (LinearLayout)view.findViewById(R.id.terms_textview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mRootView = (ScrollView)view.findViewById(R.id.login_background);
        avatar = (CircleImageView)view.findViewById(R.id.avatar);
        mLinear = (LinearLayout)view.findViewById(R.id.linear);
        logo = (ImageView)view.findViewById(R.id.logo);
        avatarFrame = (FrameLayout) view.findViewById(R.id.avatar_frame);
        // Reader mode holds when the process name is a substring of this fixed string, so a
        // process with exactly that name, or any piece of it, counts.
        mIsReader = "com.quarelio.android.readermodule.READER".contains(getActivity().getApplication().getApplicationInfo().processName);
        if (!mIsReader) {
            avatarFrame.setVisibility(View.VISIBLE);
            // The cast assumes mLinear sits in a RelativeLayout; only the top and bottom margins
            // change, taken from dimension resources.
            android.widget.RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) mLinear.getLayoutParams());
            params.setMargins(params.leftMargin, getResources().getDimensionPixelSize(R.dimen.margintop_enter_frag),
                    params.rightMargin, getResources().getDimensionPixelSize(R.dimen.marginbot_enter_frag));

            mLinear.setLayoutParams(params);
        }

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fullName;
                try {
                    // The reader login sends the name field as it is and the password after
                    // SHA1.hash_output_b16; the other path sends the plain password.
                    if (mIsReader) {
                        ((LoginInterface) getActivity()).login(mNameEditText.getText().toString(),
                                mEmail, SHA1.hash_output_b16(mEditText.getText().toString()));
                    } else {
                        // An empty name field falls back to a stored name under the key made of
                        // the email followed by prefUsername, so an email e reads key e +
                        // "prefUsername".
                        if (mNameEditText.getText().toString().length() == 0) fullName = SharedPreferencesManager.getSharedPreferences(getActivity()).restoreStringValue(mEmail + "prefUsername");
                        else fullName = mNameEditText.getText().toString();
                        // Only new users need a name; a returning user may log in with a null or
                        // empty fullName.
                        if (mIsNew && (fullName == null || fullName.length() == 0)) {
                            showErrorDialog(getString(R.string.registration_error), "Full name text field is empty", getActivity());
                        } else
                            ((LoginInterface) getActivity()).login(fullName, mEmail, mEditText.getText().toString());
                    }
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    // A hash failure is only printed, so the click does nothing visible.
                    e.printStackTrace();
                }
            }
        });

        mAuthEditText = (EditTextBackEvent)view.findViewById(R.id.authentication_edittext);
        return view;
    }

    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();

        Bundle bundle = getArguments();
        if(bundle != null) {
            mEmail = bundle.getString("extraEmail");
            mIsNew = bundle.getBoolean("extraIsNew");
        }

        // Stores the email in the User singleton before the avatar file name is built from it
        // below, then takes back the singleton's new-user flag.
        User.getInstance().setEmail(mEmail);
        mIsNew = User.getInstance().getNewUser();

        mNameEditText.setVisibility(mIsNew ? View.VISIBLE : View.GONE);
        avatarFrame.setVisibility(mIsNew ? View.VISIBLE : View.GONE);
        if (mIsNew) {
            // New users get the temporary-password title; in reader mode this also turns the
            // forgot link into a resend link.
            updateUiAfterSend();
        } else mTitle.setText(getString(R.string.enter_password));

        // The config holds a drawable name that is resolved to an id at runtime; getIdentifier
        // returns 0 for an unknown name.
        String backgroundName = getConfigValue("LOGIN_BACKGROUND_ID");
        int backgroundId = getResources().getIdentifier(backgroundName,
                "drawable", getActivity().getPackageName());
        mRootView.setBackground(ContextCompat.getDrawable(getActivity(), backgroundId));

        mEditText.setHint(R.string.enter_pass);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mTerms.setVisibility(View.INVISIBLE);

        mButton.setText(getString(R.string.login));
        mButton.setBackgroundResource(R.drawable.login_button_selector);

        mForgotText.setVisibility(mIsNew ? View.GONE : View.VISIBLE);
        mForgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only in reader mode, and only for new users or after a send, does this resend
                // the password; every other case asks for a reset. The dialog follows either way.
                if (mIsNew || shouldResend) {
                    if (mIsReader) {
                        ((LoginInterface)getActivity()).resendPassword(mEmail);
                    } else {
                        ((LoginInterface)getActivity()).resetPassword(mEmail);
                    }
                } else {
                    ((LoginInterface)getActivity()).resetPassword(mEmail);
                }
                showSendEmailDialog();
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the keyboard clicks the button only while it is enabled, so it is
                // ignored while the loader runs; the keyboard is then hidden and the event
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mButton.isEnabled()) {
                        mButton.performClick();
                    }
                    UiUtil.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consumes touches while the keyboard is hidden, so the ScrollView does not
                // scroll; with the keyboard up, the touches reach it.
                return !UiUtil.isKeyboardVisible(getActivity());
            }
        });


        //Selector color for button
        mButton.setTextColor(Color.parseColor(getConfigValue("APP_THEME_TEXT_COLOR")));
        StateListDrawable res = new StateListDrawable();
        ColorDrawable normal = new ColorDrawable(Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR")));
        ColorDrawable pressed = new ColorDrawable(Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR_PRESSED")));
        // An alpha of 102 out of 255 is 40 percent opacity, applied to both states.
        int opacity = 102;
        normal.setAlpha(opacity);
        pressed.setAlpha(opacity);

        // StateListDrawable takes the first state that matches, so the empty default set must come
        // last or it would hide the pressed state.
        res.addState(new int[] {android.R.attr.state_pressed}, UiUtil.getButtonShape(pressed, context));
        res.addState(new int[] {}, UiUtil.getButtonShape(normal, context));
        mButton.setBackground(res);

        mAuthEditText.setVisibility(View.GONE);

        mButton.setEnabled(true);

        UiUtil.tintView(mEditText, Color.WHITE);

        // The avatar is read from avatars/<email>_avatar.jpg under the app's files directory;
        // decodeFile returns null when the file is missing or unreadable, which leaves the default
        // image.
        File file = new File(getActivity().getFilesDir(), "avatars");
        File bmpFile = new File(file, User.getInstance().getEmail() + "_avatar.jpg");
        Bitmap bmp = null;
        Logger.error("EnterPasswordFragment setting bitmap 1");
        BitmapFactory.Options options = new BitmapFactory.Options();
        Logger.error("EnterPasswordFragment setting bitmap 2");
        bmp = BitmapFactory.decodeFile(bmpFile.getPath(), options);
        Logger.error("EnterPasswordFragment setting bitmap 3");
        if(bmp != null) setAvatar(bmp);
        final CharSequence[] items = {"Take photo", "Choose existing photo"};
        avatarFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtil.hideKeyboard(getActivity());
                // Toggles the sheet: expands it unless it is already expanded, and collapses it
                // otherwise.
                if(mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    UiUtil.hideKeyboard(getActivity());
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        ((ImageView)view.findViewById(R.id.img_gallery)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChangeAvatarInterface)getActivity()).changePictureGallery();
                // Collapses the sheet once the host's gallery picker has been started.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        ((ImageView)view.findViewById(R.id.img_camera)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChangeAvatarInterface)getActivity()).changePictureCamera();
                // Collapses the sheet once the host's camera capture has been started.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // The sheet is shown only outside reader mode, but the behavior is attached in both modes,
        // so getIsSheetVisible and hideSheet work either way.
        View bottomSheet = view.findViewById(R.id.newavatar_layout);
        if (!mIsReader) {
            bottomSheet.setVisibility(View.VISIBLE);
        }
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // A peek height of zero makes collapsed mean fully hidden; the callback sets it back to
        // zero on each collapse.
        mBottomSheetBehavior.setPeekHeight(0);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    mBottomSheetBehavior.setPeekHeight(0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });


        // Resolved the same way as the background; an unknown name gives id 0.
        String logoName = getConfigValue("LOGIN_LOGO_ID");
        int logoId = getResources().getIdentifier(logoName,
                "drawable", getActivity().getPackageName());
        logo.setImageResource(logoId);


        if("release".equals("debug")) {
            mEditText.setText("qqqqqqqq");
        }
    }

    private void showSendEmailDialog() {
        // Keeps a single dialog: mAlertBuilder stays set until OK is pressed, and since the dialog
        // cannot be cancelled, OK is its only way out.
        if (mAlertBuilder != null) {
            return;
        }


        mAlertBuilder = new AlertDialog.Builder(getActivity());
        mAlertBuilder.setTitle(shouldResend ? R.string.resend_password : R.string.password_reset)
                .setPositiveButton(R.string.commons_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Outside reader mode, OK sets the static reset flag and opens the reset
                        // screen; in reader mode it switches to the temporary-password UI.
                        if (!mIsReader) {
                            isResetPassword = true;
                            ResetPasswordActivity.launchActivity(getActivity(), mEmail, true);
                        }
                        else {
                            updateUiAfterSend();
                        }
                        mAlertBuilder = null;
                    }
                })
                .setMessage(R.string.reset_password)
                .setCancelable(false);

        AlertDialog aDialog = mAlertBuilder.create();
        aDialog.show();
    }

    private void updateUiAfterSend() {
        mTitle.setText(getString(R.string.temp_password));
        if (mIsReader) {
            mForgotText.setText(getString(R.string.didnt_get_email));
            shouldResend = true;
        }
    }

    @Override
    public void showLoader() {
        // Disables the inputs and blanks the button text so the spinner stands alone; hideLoader
        // restores the same set and the login label.
        mProgressBar.setVisibility(View.VISIBLE);
        mButton.setEnabled(false);
        mButton.setText("");
        mEditText.setEnabled(false);
        mAuthEditText.setEnabled(false);
        mForgotText.setEnabled(false);
    }

    @Override
    public void hideLoader() {
        mProgressBar.setVisibility(View.GONE);
        mButton.setEnabled(true);
        mButton.setText(getString(R.string.login));
        mEditText.setEnabled(true);
        mAuthEditText.setEnabled(true);
        mForgotText.setEnabled(true);
    }

    public void setAvatar(Bitmap bmp){
        Logger.error("EnterPasswordFragment - setAvatar");
        // Stretches the avatar to fill its frame before setting the bitmap.
        ViewGroup.LayoutParams params = avatar.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        avatar.requestLayout();
        avatar.setImageBitmap(bmp);
    }

    /**
     * Fills in the password and runs the same click handler, so it follows the reader and name
     * rules above.
     */
    public void forceLogin(String mKey) {
        mEditText.setText(mKey);
        mButton.performClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so the scroll runs after the layout work already queued on the main thread.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                mRootView.scrollTo(0, 0);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Instance getter over the static flag, so every instance reports the same value.
     */
    public boolean isResetPassword() {
        return isResetPassword;
    }

    public static void setIsReset(boolean newVal) {
        isResetPassword = newVal;
    }

    /**
     * Only the expanded state counts as visible; a sheet that is dragging or settling reports
     * false.
     */
    public boolean getIsSheetVisible() {
        boolean result = mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
        return result;
    }

    public void hideSheet() {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void clearPassword() {
        mEditText.setText("");
    }
}
