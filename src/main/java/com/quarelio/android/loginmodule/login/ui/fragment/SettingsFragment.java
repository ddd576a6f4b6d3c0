/*
 * Runs the settings screen: it shows the saved email, app version, display name and avatar, and
 * offers logout, password change and an avatar-picking bottom sheet. onCreateView fills in the
 * local values and starts retrieveNameWhenConnected. That method uses two threads and a latch to
 * wait for an authenticated connection, then setupUser loads the vCard name and avatar off the UI
 * thread. The avatar bytes are cached in a file under files/avatars named after the user's email,
 * and that cached file is what the screen shows last. The host must be a BaseActivity that
 * implements SettingsInterface and ChangeAvatarInterface, and must forward touches to
 * dispatchTouchEvent so taps outside close the sheet.
 */
package com.quarelio.android.loginmodule.login.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarelio.android.base.application.BaseActivity;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.utils.UiUtil;
import com.quarelio.android.base.common.view.SettingsInterface;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.ChangeAvatarInterface;
import com.quarelio.android.loginmodule.login.ui.ResetPasswordActivity;
import com.dorrotro.android.data.NetworkException;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.xmpp.vcard.VCardProperty;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;

public class SettingsFragment extends android.app.Fragment {

    private CircleImageView settings_avatar;
    private TextView input_name;
    private TextView input_email;

    private TextView logout;
    private TextView textview_version;
    private TextView change_pass;
    private TextView changePicTextView;
    private View bottomSheet;
    private BottomSheetBehavior mBottomSheetBehavior;
    private PopupWindow pw;
    /**
     * Written on the Waiter thread in setupUser and read later inside the posted UI runnable.
     */
    String username;
    /**
     * Read from the "prefEmail" preference. It is passed to logout and to ResetPasswordActivity.
     */
    private String email;
    private RelativeLayout mParentLayout;
    private LinearLayout changepic_layout;

    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        SharedPreferencesManager prefs = SharedPreferencesManager.getSharedPreferences(getActivity());

        email = prefs.restoreStringValue("prefEmail");

        // These defaults apply when package info cannot be read, so the version line then shows
        // ".0".
        String versionName = "";
        int versionCode = 0;

        PackageInfo packageInfo = null;
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }

        // This starts before input_name is looked up below. That is fine because setupUser posts
        // its setText through runOnUiThread, and from a background thread that post runs only
        // after this method returns.
        retrieveNameWhenConnected();

        changepic_layout = (LinearLayout) view.findViewById(R.id.changepic_layout);

        input_email = (TextView) view.findViewById(R.id.input_email);
        input_email.setText(email);

        mParentLayout = (RelativeLayout) view.findViewById(R.id.settings_parent_layout);

        textview_version = (TextView) view.findViewById(R.id.textview_version);
        // For example, versionName "1.4" and versionCode 12 give "1.4.12".
        textview_version.setText(versionName.concat(".").concat(String.valueOf(versionCode)));

        input_name = (TextView) view.findViewById(R.id.input_name);

        logout = (TextView) view.findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SettingsInterface settingsInterface = (SettingsInterface) getActivity();
                settingsInterface.logout(email);
            }
        });

        change_pass = (TextView) view.findViewById(R.id.change_pass);
        change_pass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ResetPasswordActivity.launchActivity(getActivity(), email, false);
            }
        });

        changePicTextView = (TextView) view.findViewById(R.id.change_pic);
        // mBottomSheetBehavior is assigned further down, before any click can arrive, so the
        // listener can use it.
        changePicTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                UiUtil.hideKeyboard(getActivity());
                // Toggles the sheet between expanded and collapsed. The keyboard is hidden before
                // the check and again after expanding.
                if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    UiUtil.hideKeyboard(getActivity());
                }
                else
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        settings_avatar = (CircleImageView) view.findViewById(R.id.settings_avatar);
        // The avatar image toggles the same sheet as the change-picture text.
        settings_avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                UiUtil.hideKeyboard(getActivity());
                if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    UiUtil.hideKeyboard(getActivity());
                }
                else
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        TextView accounttextview = (TextView) view.findViewById(R.id.account_textview);
        // The colour comes from the activity config key APP_THEME_COLOR. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        accounttextview.setTextColor(Color.parseColor(((BaseActivity)getActivity()).getConfigValue("APP_THEME_COLOR")));

        ImageView img_gallery = (ImageView) view.findViewById(R.id.img_gallery);
        // The activity runs the gallery pick; the sheet is collapsed right away, and the result
        // reaches setNewAvatar through the activity.
        img_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChangeAvatarInterface)getActivity()).changePictureGallery();
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        ImageView img_camera = (ImageView) view.findViewById(R.id.img_camera);
        img_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChangeAvatarInterface)getActivity()).changePictureCamera();
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        bottomSheet = view.findViewById(R.id.newavatar_layout);
        bottomSheet.setVisibility(View.VISIBLE);
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // A peek height of 0 makes the collapsed state fully hidden. onStateChanged sets it to 0
        // again on every collapse.
        mBottomSheetBehavior.setPeekHeight(0);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED){
                    mBottomSheetBehavior.setPeekHeight(0);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Redraws the parent layout while the sheet slides.
                mParentLayout.invalidate();
            }
        });

        return view;
    }

    /**
     * This is not a platform override, so it runs only when the activity calls it. On ACTION_DOWN
     * with the sheet expanded, a touch outside both the sheet and changepic_layout collapses it.
     */
    public void dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            Rect outRect = new Rect();
            bottomSheet.getGlobalVisibleRect(outRect);
            Rect layoutRect = new Rect();
            changepic_layout.getGlobalVisibleRect(layoutRect);
            boolean layoutContains = layoutRect.contains((int) event.getRawX(), (int) event.getRawY());

            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()) && !layoutContains)
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs on the Waiter thread and blocks on vCard requests. It shows the freshly loaded avatar
     * and writes its bytes to the cache file. It then decodes the cache file and shows it, so a
     * cached copy still appears when loading fails and only logs.
     */
    public void updateAvatar(XMPPTCPConnection mConnection) {

        VCardManager vCardManager = VCardManager.getInstanceFor(mConnection);
        if (null != mConnection.getUser() && getActivity() != null) {
            try {
                final byte[] bytes = vCardManager.loadVCard().getAvatar();
                final Activity activity = getActivity();
                if (activity != null && bytes != null && bytes.length > 0) {
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            settings_avatar.setImageBitmap(bitmap);
                        }
                    });

                    File dir = new File(activity.getFilesDir(), "avatars");
                    File filePath = new File(dir, User.getInstance().getEmail() + "_avatar.jpg");

                    try {
                        // The directory is created before the file. FileOutputStream then
                        // overwrites any older avatar, and try-with-resources closes the stream.
                        dir.mkdirs();
                        filePath.createNewFile();
                        try (FileOutputStream fos = new FileOutputStream(filePath)) {
                            fos.write(bytes);
                        }
                    } catch (IOException e) {
                        Logger.error("SettingsFragment " + e.getMessage());
                    }
                }
            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | InterruptedException
                    | SmackException.NotConnectedException e) {
                Logger.error("SettingsFragment " + e.getMessage());
            }

            // The activity is read again, because the network calls above may outlast the
            // fragment's attachment.
            final Activity activity = getActivity();
            if (activity == null) return;

            File dir = new File(activity.getFilesDir(), "avatars");
            File filePath = new File(dir, User.getInstance().getEmail() + "_avatar.jpg");

            BitmapFactory.Options options = new BitmapFactory.Options();
            final Bitmap bitmap = BitmapFactory.decodeFile(filePath.getPath(), options);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        settings_avatar.setImageBitmap(bitmap);
                    } else if (((BitmapDrawable) settings_avatar.getDrawable()).getBitmap() == null) {
                        settings_avatar.setImageResource(R.drawable.ic_blank_profile);

                    }
                }
            });
        }

    }

    public void showChangePassword() {
        ResetPasswordActivity.launchActivity(getActivity(), email, false);
    }

    /**
     * Only replaces the image in the view; it does not touch the cache file or the vCard.
     */
    public void setNewAvatar(Bitmap newAvatarBitmap) {
        settings_avatar.setImageBitmap(newAvatarBitmap);
    }

    /**
     * Two background threads: Worker polls until an account exists and its connection is
     * authenticated, or the fragment has left its activity, then opens the latch. Waiter then runs
     * setupUser if the fragment is still there, so the blocking vCard requests never run on the UI
     * thread.
     */
    private void retrieveNameWhenConnected() {
        // The count of 1 means the latch opens once, when Worker calls countDown.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Waiter waiter = new Waiter(countDownLatch);
        Worker worker = new Worker(countDownLatch);
        Thread waiterThread;
        Thread workerThread;
        waiterThread = new Thread(waiter);
        workerThread = new Thread(worker);
        waiterThread.start();
        workerThread.start();
    }

    public class Waiter implements Runnable {
        CountDownLatch latch = null;

        public Waiter(CountDownLatch latch) {
            this.latch = latch;
        }

        public void run() {
            try {
                // Waits for Worker. If interrupted, it restores the interrupt flag and still
                // carries on to the activity check.
                latch.await();
            } catch (InterruptedException E) {
                Thread.currentThread().interrupt();
                Logger.error("ChatInvite Latch Interrupted");
            }
            Logger.error("ChatInvite Latch Unblocked");
            // Worker also opens the latch when the fragment has left its activity, and this check
            // then skips setupUser.
            if (getActivity() != null) {
                setupUser();
            }

        }
    }

    public class Worker implements Runnable {

        CountDownLatch latch = null;

        public Worker(CountDownLatch latch) {
            this.latch = latch;
        }

        public void run() {
            // Each loop sleeps one second per pass, so a counter reaches zero after 60 passes. The
            // NetworkException thrown then is caught inside the loop and only logged, so polling
            // goes on until the condition holds or the fragment detaches.
            int timeout1 = 60, timeout2 = 60;
            XMPPTCPConnection mConnection;
            Collection<AccountJid> accountJids = AccountManager.getInstance().getAllAccounts();
            while ((null == accountJids || accountJids.size() == 0) && getActivity() != null) {
                try {
                    Thread.sleep(1000);
                    accountJids = AccountManager.getInstance().getAllAccounts();
                    if (--timeout1 == 0) throw new NetworkException(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (NetworkException e) {
                    Logger.error("SettingsFragment Timeout1 60 sec");
                }
            }
            // Opens the latch before returning, so Waiter does not block forever after the
            // fragment detaches.
            if (getActivity() == null) {
                latch.countDown();
                return;
            }
            // Uses the first account in iteration order, the same one setupUser picks.
            AccountJid accountJid = (AccountJid) accountJids.toArray()[0];
            mConnection = AccountManager.getInstance().getAccount(accountJid).getConnection();
            // The connection is read again on each pass, and the loop ends once it reports both
            // connected and authenticated.
            while (getActivity() != null && (!mConnection.isConnected() || !mConnection.isAuthenticated())) {
                try {
                    Thread.sleep(1000);
                    mConnection = AccountManager.getInstance().getAccount(accountJid).getConnection();
                    if (--timeout2 == 0) throw new NetworkException(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (NetworkException e) {
                    Logger.error("SettingsFragment Timeout2 60 sec");
                }
            }
            // Also reached when the fragment detached during the second wait; Waiter's getActivity
            // check covers that case.
            latch.countDown();
            Logger.error("SendChatInvite Latch Released");
        }
    }

    /**
     * Runs on the Waiter thread. The avatar is loaded first, then the FN field is read from a
     * second vCard request.
     */
    private void setupUser() {
        AccountJid accountJid = (AccountJid) AccountManager.getInstance().getAllAccounts().toArray()[0];
        if (AccountManager.getInstance().getAccount(accountJid) != null) {
            XMPPTCPConnection mConnection = AccountManager.getInstance().getAccount(accountJid).getConnection();
            VCardManager vCardManager = VCardManager.getInstanceFor(mConnection);
            try {

                updateAvatar(mConnection);
                username = vCardManager.loadVCard().getField(VCardProperty.FN.name());

                // A missing or empty FN field shows "Username not set".
                if (username == null || username.length() == 0) {
                    username = "Username not set";
                }
                final Activity activity = getActivity();
                // The name is set only if the fragment still has an activity after the blocking
                // calls.
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        input_name.setText(username);
                    }
                });

            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtil.hideKeyboard(getActivity());
    }

    /**
     * Returns false before onCreateView has created the sheet behaviour.
     */
    public boolean getIsSheetVisible() {
        {
            return mBottomSheetBehavior != null ? mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED : false;
        }
    }

    /**
     * Does nothing before onCreateView, because the behaviour is null until then.
     */
    public void hideSheet() { if (mBottomSheetBehavior != null) mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
