package com.quarelio.android.loginmodule.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.dorrotro.android.data.account.AccountManager;
import com.quarelio.android.base.application.BaseActivity;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.ShowHideLoader;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.base.event.ForceEnterPasswordEvent;
import com.quarelio.android.base.event.LoginEvent;
import com.quarelio.android.base.event.RegisterEvent;
import com.quarelio.android.base.network.ChatAuthenticationRequest;
import com.quarelio.android.base.network.ChatRegistrationRequest;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.controllers.ResetPasswordController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.ChangeAvatarInterface;
import com.quarelio.android.loginmodule.login.ui.HomeActivity;
import com.quarelio.android.loginmodule.login.ui.fragment.EnterPasswordFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The launcher: registers the device (RGST) with an e-mail and access code, then logs in with the
 * password (RGVF and AUTH) and adds the account, then opens home.
 */
public class LoginActivity extends BaseActivity implements LoginInterface,
        EnterPasswordFragment.PasswordFragmentListener, ChangeAvatarInterface {

    public static final int REQUEST_GALLERY = 1;
    public static final int REQUEST_CAMERA = 2;

    private Connection mConnection;
    private EnterPasswordFragment mPasswordFragment;
    private String mEmail;
    private String mAuthCode;
    // ConnectionThread's reconnects post these events too, so they are taken only while awaited.
    private boolean mRegistering;
    private boolean mLoggingIn;

    /**
     * Opens the login screen after a sign-out, dropping the accounts and their connections.
     */
    public static void launchActivityAndDc(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("extraShouldDisconnect", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("extraShouldDisconnect", false)) {
            AccountManager.getInstance().clearAllAccounts();
        }
        EventBus.getDefault().register(this);
        if (savedInstanceState == null) {
            switchFragment(RegisterDeviceFragment.newInstance());
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mPasswordFragment != null && mPasswordFragment.getIsSheetVisible()) {
            mPasswordFragment.hideSheet();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isEmailValid(String email) {
        return email != null && StringIntUtils.isValidEmail(email.trim());
    }

    @Override
    public void register(String email, String authCode) {
        SharedPreferencesManager prefs = SharedPreferencesManager.getSharedPreferences(this);
        if (authCode.length() == 0) {
            // The code field is hidden once a code was accepted: the saved one is used.
            authCode = prefs.restoreStringValue("authCodePref");
        }
        if (!isEmailValid(email) || authCode == null || authCode.length() == 0) {
            showErrorDialog(getString(R.string.registration_error),
                    getString(isEmailValid(email) ? R.string.auth_code_invalid : R.string.invalid_email), this, null, false);
            return;
        }
        mEmail = email.trim();
        mAuthCode = authCode;
        showLoader();
        mRegistering = true;
        mConnection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), getApplicationContext());
        new ChatRegistrationRequest(mEmail, mAuthCode, getApplicationContext(), mConnection, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result of register: "1" for a new user and "0" for a known one open the password screen;
     * anything else is the error.
     */
    @Subscribe
    public void onRegisterEvent(RegisterEvent event) {
        if (!mRegistering) {
            return;
        }
        mRegistering = false;
        String result = event.getResult();
        if ("1".equals(result) || "0".equals(result)) {
            SharedPreferencesManager prefs = SharedPreferencesManager.getSharedPreferences(this);
            prefs.saveStringValue("prefEmail", mEmail);
            prefs.saveStringValue("authCodePref", mAuthCode);
            switchFragment(EnterPasswordFragment.newInstance(mEmail, "1".equals(result)), null, true);
        } else {
            hideLoader();
            showErrorDialog(getString(R.string.registration_error), result, this, null, false);
        }
    }

    /**
     * Called as (full name, e-mail, password) by EnterPasswordFragment. Stores what ConnectionThread
     * reads when it reconnects, then runs RGVF and AUTH on the registration's connection.
     */
    @Override
    public void login(String name, String email, String password) {
        showLoader();
        try {
            User.getInstance().setPassHash(password);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            Logger.error("LoginActivity cannot hash the password " + e.getMessage());
        }
        SharedPreferencesManager prefs = SharedPreferencesManager.getSharedPreferences(this);
        prefs.saveStringValue("prefEmail", email);
        prefs.saveStringValue(email + "prefUsername", name);
        prefs.saveStringValue(email + "passHash", User.getInstance().getPassHash());
        mLoggingIn = true;
        new ChatAuthenticationRequest(name, email, User.getInstance().getPassHash(), getApplicationContext(), mConnection, "")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result of the authentication: success adds the account on its connection and opens the
     * login-complete screen; anything else drops the stored hash and shows the error.
     */
    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        if (!mLoggingIn) {
            return;
        }
        mLoggingIn = false;
        if ("Authentication Success".equals(event.getResult())) {
            AccountManager.getInstance().addAccount(mConnection);
            switchFragment(LoginCompleteFragment.newInstance(), null, true); // also while stopped under the reset screen
        } else {
            SharedPreferencesManager.getSharedPreferences(this).saveStringValue(mEmail + "passHash", null);
            hideLoader();
            if (mPasswordFragment != null) {
                mPasswordFragment.clearPassword();
            }
            showErrorDialog(getString(R.string.login_error), event.getResult(), this, null, false);
        }
    }

    /**
     * Posted when a password reset succeeded: logs in with the new password.
     */
    @Subscribe
    public void onForceEnterPasswordEvent(ForceEnterPasswordEvent event) {
        if (mPasswordFragment != null) {
            mPasswordFragment.forceLogin(event.getNewClearPass());
        }
    }

    @Override
    public void resetPassword(final String email) {
        runResetController(email, true);
    }

    @Override
    public void resendPassword(final String email) {
        runResetController(email, false);
    }

    private void runResetController(final String email, final boolean reset) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResetPasswordController controller = new ResetPasswordController();
                try {
                    String result = reset ? controller.resetPassword(mConnection, email) : controller.resendPassword(mConnection, email);
                    Logger.error("LoginActivity reset/resend result " + result);
                } catch (Exception e) {
                    Logger.error("LoginActivity reset/resend failed " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void redirectToReader() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void registerPasswordFragment(EnterPasswordFragment enterPasswordFragment) {
        mPasswordFragment = enterPasswordFragment;
    }

    @Override
    public void unregisterPasswordFragment() {
        mPasswordFragment = null;
    }

    @Override
    public void changePictureCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    @Override
    public void changePictureGallery() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
    }

    /**
     * A picked or taken picture becomes the avatar, and is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || mPasswordFragment == null) {
            return;
        }
        Bitmap bitmap = saveAvatar(this, requestCode, data, mEmail);
        if (bitmap != null) {
            mPasswordFragment.setAvatar(bitmap);
        }
    }

    /**
     * The picture that the camera or the gallery returned (REQUEST_CAMERA, REQUEST_GALLERY), saved
     * where the password and settings screens read the e-mail's avatar; null for another request
     * or a picture that cannot be read.
     */
    public static Bitmap saveAvatar(Activity activity, int requestCode, Intent data, String email) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return null;
        }
        try {
            Bitmap bitmap = requestCode == REQUEST_CAMERA ? (Bitmap) data.getExtras().get("data")
                    : MediaStore.Images.Media.getBitmap(activity.getContentResolver(), data.getData());
            File file = avatarFile(activity, email);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return bitmap;
        } catch (IOException | RuntimeException e) {
            Logger.error("LoginActivity cannot set the avatar " + e.getMessage());
            return null;
        }
    }

    /**
     * Where the e-mail's avatar is kept: files/avatars/<email>_avatar.jpg.
     */
    public static File avatarFile(Context context, String email) {
        return new File(new File(context.getFilesDir(), "avatars"), email + "_avatar.jpg");
    }

    private void showLoader() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof ShowHideLoader) {
            ((ShowHideLoader) fragment).showLoader();
        }
    }

    private void hideLoader() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof ShowHideLoader) {
            ((ShowHideLoader) fragment).hideLoader();
        }
    }

    @Override
    protected void showPreview() {
    }

    @Override
    protected void hidePreview() {
    }

    @Override
    protected void switchFragment(Fragment fragment) {
        switchFragment(fragment, null, false);
    }

    @Override
    protected void switchFragment(Fragment fragment, String tag, boolean allowStateLoss) {
        if (allowStateLoss) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag).commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag).commit();
        }
    }
}
