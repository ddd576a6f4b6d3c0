/*
 * Hosts a ChangePasswordFragment in reset or change mode, chosen by the extras that launchActivity
 * puts on the intent, and carries out requests made through changePassordRequest. In reset mode a
 * background thread runs ResetPasswordController's task and waits up to 30 seconds for it. In
 * change mode a Worker polls the first account's XMPP connection while a Waiter blocks on a shared
 * one-count latch, and the Waiter changes the password once released. On a 60-second timeout the
 * Worker posts a failed ChangePasswordEvent. Sign-out goes through a dialog whose listener, built
 * by signOut, clears accounts and opens the login screen.
 */
package com.quarelio.android.loginmodule.login.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.quarelio.android.base.application.BaseActivity;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.utils.UiUtil;
import com.quarelio.android.base.common.view.SettingsInterface;
import com.quarelio.android.base.event.ChangePasswordEvent;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.controllers.ResetPasswordController;
import com.quarelio.android.base.xmpp.smack.controllers.changepassword.ChangePasswordController;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.LoginActivity;
import com.quarelio.android.loginmodule.login.ui.fragment.EnterPasswordFragment;
import com.quarelio.android.settingsmodule.ChangePasswordFragment;
import com.dorrotro.android.data.NetworkException;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.message.chat.ChatManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class ResetPasswordActivity extends BaseActivity implements SettingsInterface {

    private Toolbar toolbar;
    private String mEmail;
    private boolean mIsReset;

    public static void launchActivity(Activity activity, String email, boolean isReset) {
        Intent intent = new Intent(activity, ResetPasswordActivity.class);
        intent.putExtra("extraEmail", email);
        intent.putExtra("extraIsReset", isReset);
        // Starts this screen for a result with request code 20; the two extra keys must match the
        // ones onCreate reads.
        activity.startActivityForResult(intent, 20);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without extras, mEmail stays null and mIsReset false, so the screen opens in change
        // mode.
        if (getIntent().getExtras() != null) {
            mEmail = getIntent().getExtras().getString("extraEmail");
            mIsReset = getIntent().getExtras().getBoolean("extraIsReset");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrowback);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtil.hideKeyboard(ResetPasswordActivity.this);
                // Clears EnterPasswordFragment's static reset flag before leaving; onBackPressed
                // does the same, so both ways out leave it false.
                EnterPasswordFragment.setIsReset(false);
                finish();
            }
        });

        if (mIsReset) {
            toolbar.setTitle("Reset Password");

            setTitleText("Reset Password");
            setTitle("Reset Password");
        }
        else
        {
            toolbar.setTitle("Change Password");

            setTitleText("Change Password");
            setTitle("Change Password");


        }

        setSupportActionBar(toolbar);

        // State loss is allowed so this commit does not throw if the activity's state has already
        // been saved.
        switchFragment(ChangePasswordFragment.newInstance(mIsReset), "RESET", true);
        // Runs after setSupportActionBar, because setupCustomizables only colours the toolbar when
        // getSupportActionBar returns non-null.
        setupCustomizables();
    }

    /**
     * Replaces whatever sits in R.id.container with the given fragment under the tag; a plain
     * commit throws if the activity's state was already saved.
     */
    private void switchFragment(Fragment fragment, String tag, boolean allowStateLoss) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, tag);
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    @Override
    public void logout(String mJid) {
        // The listener built by signOut, bound to this activity and the given JID, is passed to
        // the dialog as its click handler.
        showErrorDialog(null, getString(R.string.signout_message), ResetPasswordActivity.this, signOut(this, mJid), true);
    }

    /**
     * The confirmed sign-out, also the settings tab's: the account goes, its keys are cleared and
     * the login screen opens.
     */
    public static DialogInterface.OnClickListener signOut(final Activity activity, final String mJid) {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remove the Dorrotro account and its chats
                AccountItem accountItem = (AccountItem) AccountManager.getInstance().getAllAccountItems().toArray()[0];
                // Precondition: at least one account exists, since element 0 of the array is read;
                // that item's chats are dropped before clearAllAccounts runs.
                ChatManager.getInstance().onAccountRemoved(accountItem);
                AccountManager.getInstance().clearAllAccounts();

                // Stored preferences are logged out for the given JID, not for the account item
                // above.
                SharedPreferencesManager.getSharedPreferences(activity)
                        .logout(mJid);

                // Open the LoginActivity
                LoginActivity.launchActivityAndDc(activity);
                // Finishing the caller keeps it from staying behind the login screen.
                activity.finish();
            }
        };
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiUtil.hideKeyboard(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden on pause as well as on destroy, so it does not stay open over
        // whatever comes next.
        UiUtil.hideKeyboard(this);
    }

    @Override
    protected void showPreview() {
        findViewById(R.id.app_preview).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hidePreview() {
        // GONE, unlike INVISIBLE, also frees the preview's space in the layout.
        findViewById(R.id.app_preview).setVisibility(View.GONE);
    }

    @Override
    public void changePassordRequest(final String accessCode, final String newPassword) {
        // Reset mode sends the access code with the email from User's singleton, not mEmail;
        // change mode does not use accessCode.
        if (mIsReset) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ResetPasswordController.ChatResetPassword chatResetPassword =
                            new ResetPasswordController.ChatResetPassword(User.getInstance().getEmail(),
                                    accessCode, newPassword, ResetPasswordActivity.this);
                    try {
                        AsyncTask<String, ?, ?> asyncTask = chatResetPassword.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // get blocks only this extra thread, for up to 30000 ms; a timeout,
                        // interruption or task failure is just printed, and the task is not
                        // cancelled.
                        asyncTask.get(30000L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException | ExecutionException
                            | TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } else {
            // The waiter changes the password once the worker reports an authenticated connection
            CountDownLatch latch = new CountDownLatch(1);
            // The latch starts at 1, so the Worker's single countDown releases the Waiter.
            Waiter waiter = new Waiter(latch,  newPassword);
            Worker worker = new Worker(latch);

            new Thread(waiter).start();
            // Start order does not matter: if the Worker counts down first, the Waiter's await
            // returns at once.
            new Thread(worker).start();
        }
    }

    /**
     * Posts to the UI thread, because the Worker calls this from a background thread.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ResetPasswordActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public class Worker implements Runnable {
        CountDownLatch latch = null;

        public Worker(CountDownLatch latch) {
            this.latch = latch;
        }

        public void run() {
            // Polls the first account only; if getAccount returns null, acc stays null and the
            // loop keeps polling.
            AccountJid account = (AccountJid) AccountManager.getInstance().getAllAccounts().toArray()[0];
            XMPPTCPConnection acc = null;

            if (AccountManager.getInstance().getAccount(account) != null) {
                acc = AccountManager.getInstance().getAccount(account).getConnection();
            }

            int count = 60;

            // Poll once a second until the connection is authenticated
            while (!(acc != null && acc.isConnected() && acc.isAuthenticated())) {
                try {
                    if (count == 60) {
                        // Shown only on the first pass, since count drops to 59 right after.
                        showToast(getString(R.string.reconnecting));
                    }

                    Thread.sleep(1000);

                    if (AccountManager.getInstance().getAccount(account) != null) {
                        acc = AccountManager.getInstance().getAccount(account).getConnection();
                    }

                    // Trace: pass 1 takes count from 60 to 59, and pass 60 from 1 to 0, so about
                    // 60 seconds of sleeping pass before giving up.
                    count--;

                    // This fires once, after the 60th failed poll, and posts a failed
                    // ChangePasswordEvent. After that, the latch is released and polling stops.
                    if (count == 0) {
                        throw new NetworkException(0);
                    }
                } catch (InterruptedException e) {
                    // An interrupt during sleep skips that pass's refresh and decrement, so
                    // polling goes on and the timeout is pushed back.
                    e.printStackTrace();
                } catch (NetworkException ne) {
                    Logger.error("ResetPasswordActivity Timeout 60 sec");

                    ChangePasswordEvent changePasswordEvent =
                            new ChangePasswordEvent(false, "");

                    EventBus.getDefault().post(changePasswordEvent);
                    // The Waiter is released on timeout too, so it checks the connection again
                    // before changing anything.
                    latch.countDown();
                    return;
                }
            }

            latch.countDown();
            Logger.error("ResetPasswordActivity Latch Released");
        }

    }

    /**
     * Blocks until the worker releases the latch, then changes the password on a further thread
     * if the connection is connected and authenticated.
     * The stored pass hash is passed as the current password.
     */
    public class Waiter implements Runnable {
        CountDownLatch latch = null;
        String newPassword;

        public Waiter(CountDownLatch latch, String newPassword) {
            this.latch = latch;
            this.newPassword = newPassword;
        }

        public void run() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Catching the exception clears the interrupt flag, so it is set again; the run
                // still goes on to the password change below.
                Thread.currentThread().interrupt();

                Logger.error("ResetPasswordActivity Latch Interrupted");
            }

            Logger.error("ResetPasswordActivity Latch Unblocked");

            final ChangePasswordController cpController = new ChangePasswordController();

            // The change runs on one more thread, so the Waiter's run returns as soon as this
            // thread starts.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the first account again instead of taking the Worker's connection, so
                    // it sees the connection as it is after the latch opens.
                    AccountJid account = (AccountJid) AccountManager.getInstance().getAllAccounts().toArray()[0];
                    XMPPTCPConnection connection = AccountManager.getInstance().getAccount(account).getConnection();
                    // Needed because the latch also opens on timeout, when the connection may
                    // still be down; the change is then dropped silently.
                    if (!connection.isConnected() || !connection.isAuthenticated()) {
                        return;
                    }

                    cpController.changePassword(connection, User.getInstance().getPassHash(), newPassword,
                            ResetPasswordActivity.this);
                }
            });

            thread.start();
        }
    }

    private void setupCustomizables(){
        if (getSupportActionBar() != null) {
            // Color.parseColor throws IllegalArgumentException if a config value is not a colour
            // string it can parse.
            toolbar.setTitleTextColor(Color.parseColor(getConfigValue("APP_THEME_TEXT_COLOR")));
            toolbar.setSubtitleTextColor(Color.parseColor(getConfigValue("APP_THEME_TEXT_COLOR")));
            toolbar.setBackgroundColor(Color.parseColor(getConfigValue("APP_THEME_COLOR")));
            // Set last, so white replaces the configured title colour from the first line of this
            // block.
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        }

        // The status bar is coloured even when there is no support action bar.
        getWindow().setStatusBarColor(Color.parseColor(getConfigValue("APP_NAV_BAR_COLOR")));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EnterPasswordFragment.setIsReset(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated shows a menu with no items.
        return true;
    }

    @Override
    protected void switchFragment(android.support.v4.app.Fragment fragment) {

    }

    @Override
    protected void switchFragment(android.support.v4.app.Fragment fragment, String tag, boolean allowStateLoss) {

    }

    @Override
    public void showPasswordPage(String password) {

    }

    @Override
    public void showHelpPage() {

    }

    @Override
    public void showFaq() {

    }
}
