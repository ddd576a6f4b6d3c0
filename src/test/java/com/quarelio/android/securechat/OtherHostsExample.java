/*
 * Hosts screens and helpers under Robolectric and prints what they show; no test here asserts
 * anything. SettingsHost is an AppCompatActivity that swaps the settingsmodule pages and prints
 * the callbacks they make. FilesPage puts a DirectoryAdapter in a fragment and prints its click
 * and empty-state callbacks. AccountSettings is an empty PreferenceFragment that receives a
 * PriorityPreference. The avatar and network examples use a bare Activity. Every screen is printed
 * through print, which idles the main looper and then walks the decor view with Launcher.print.
 */
package com.quarelio.android.securechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorrotro.android.data.Accounts;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.database.MessageDatabaseManager;
import com.dorrotro.android.data.database.messagerealm.MessageItem;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.data.extension.avatar.AvatarManager;
import com.dorrotro.android.ui.widget.PriorityPreference;
import com.dorrotro.quarelio.NetworkUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.quarelio.android.base.common.utils.KeyUtils;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.view.ContainerFragment;
import com.quarelio.android.base.common.view.LoaderFragment;
import com.quarelio.android.base.common.view.LoaderFragmentStatic;
import com.quarelio.android.base.common.view.SettingsInterface;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.adapter.DirectoryAdapter;
import com.quarelio.android.loginmodule.login.ui.fragment.AvatarFragment;
import com.quarelio.android.settingsmodule.HelpFragment;
import com.quarelio.android.settingsmodule.SettingsFragment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of the screens and helpers that the app's own screens don't host, each in a host of the kind it is written
 * for, with what it shows printed. It is not part of the test run; run it with
 * {@code mvn -B -ntp test -Dtest=OtherHostsExample} (its network method logs in on the XMPP server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherHostsExample {

    /** A host of the settingsmodule pages: it implements their SettingsInterface and switches the pages. */
    public static class SettingsHost extends AppCompatActivity implements SettingsInterface {
        /**
         * The page goes into android.R.id.content, optionally on the back stack.
         * executePendingTransactions makes the commit happen at once, so callers can use
         * findViewById on the new page as soon as this returns.
         */
        void show(Fragment page, boolean addToBackStack) {
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, page);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        @Override
        public void showHelpPage() {
            // Help is pushed with the back stack, which lets onBackPressed in settingsAndHelp
            // return to the settings page.
            show(new HelpFragment(), true);
        }

        @Override
        public void showPasswordPage(String email) {
            // Prints instead of acting, so the example shows which callback the settings page
            // calls and with which email.
            System.out.println("host: change the password of " + email);
        }

        @Override
        public void logout(String email) {
            System.out.println("host: sign out " + email);
        }

        @Override
        public void showFaq() {
        }

        @Override
        public void changePassordRequest(String current, String newPassword) {
        }
    }

    @Test
    public void settingsAndHelp() {
        SharedPreferencesManager.getSharedPreferences(RuntimeEnvironment.getApplication()).saveStringValue("prefEmail", "ann@example.com");
        SettingsHost host = Robolectric.setupActivity(SettingsHost.class);
        // The first page is shown without the back stack, so there is nothing to pop beneath it.
        host.show(SettingsFragment.newInstance(), false);
        print("settings", host);
        host.findViewById(R.id.settings_help_layout).performClick();
        print("help", host);
        // Going back pops the help page, which brings the settings rows back so the two clicks
        // below can find them; those clicks end in the host's printing callbacks.
        host.onBackPressed();
        host.findViewById(R.id.settings_change_password_layout).performClick();
        host.findViewById(R.id.settings_signout_layout).performClick();
    }

    @Test
    public void loadersAndContainer() {
        SettingsHost host = Robolectric.setupActivity(SettingsHost.class);
        // LoaderFragment's SimpleDraweeView needs Fresco set up before it is inflated; that is the host's part. Here,
        // with no installed app to load native libraries from, Fresco's loader runs in its test mode.
        SoLoader.setInTestMode();
        // Test mode must be set before Fresco.initialize, and both must happen before a
        // LoaderFragment is inflated.
        Fresco.initialize(host);
        // Each show here replaces the previous page without the back stack, so only the newest
        // loader stays on screen.
        host.show(LoaderFragment.newInstance(false), false);
        print("loader", host);
        host.show(LoaderFragment.newInstance(true), false);
        print("loader from a file", host);
        host.show(LoaderFragmentStatic.newInstance(), false);
        // The background colour is printed as an ARGB int in hex; for example, opaque white prints
        // as ffffffff.
        print("static loader on " + Integer.toHexString(((ColorDrawable) host.findViewById(R.id.loader_background).getBackground()).getColor()), host);

        ContainerFragment container = ContainerFragment.newInstance();
        // The container is shown first, so it is attached before pages are put inside it.
        host.show(container, false);
        container.replaceFragment(LoaderFragment.newInstance(false), false);
        // Only the second replacement asks for the back stack, so the two pops below show the
        // container with one stacked page and then with none.
        container.replaceFragment(new HelpFragment(), true);
        print("container, second page", host);
        System.out.println("pop: " + container.popFragment());
        // Idling lets any work the pop posted run before the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print("container after pop", host);
        System.out.println("pop: " + container.popFragment());
    }

    @Test
    public void avatars() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 48 by 48 bitmap is encoded to PNG and handed to AvatarManager as bob's avatar
        // before the page opens.
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AvatarManager.getInstance().onAvatarReceived(JidCreate.bareFrom("bob@example.com"), png.toByteArray());
        Activity host = Robolectric.setupActivity(Activity.class);
        // commitNow attaches the fragment's view before the clock is advanced.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new AvatarFragment()).commitNow();
        // The list is filled five seconds after the page opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ListView list = (ListView) host.findViewById(R.id.avatar_listview);
        System.out.println("avatars listed: " + list.getAdapter().getCount());
    }

    /** A host of DirectoryAdapter: a page of one chat's files that hears their clicks and the empty state. */
    public static class FilesPage extends android.app.Fragment implements DirectoryAdapter.FileDirectoryListener {
        /**
         * Kept as a field so fileDirectory can reach the adapter's filter.
         */
        DirectoryAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView list = new RecyclerView(getActivity());
            list.setLayoutManager(new LinearLayoutManager(getActivity()));
            // onCreateView cannot throw checked exceptions, so failures from the JID parsing and
            // the query are rethrown unchecked.
            try {
                AccountJid account = AccountJid.from(JidCreate.entityFullFrom("ann@example.com/phone"));
                UserJid user = UserJid.from("bob@example.com");
                // The same UI-thread Realm is used for the query and handed to the adapter.
                Realm realm = MessageDatabaseManager.getInstance().getRealmUiThread();
                adapter = new DirectoryAdapter(this, realm,
                        MessageDatabaseManager.getInstance().getSpecificChatFileMessages(realm, account, user, "").findAll(),
                        true, account, user);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            list.setAdapter(adapter);
            return list;
        }

        @Override
        public void onFileClick(MessageItem item) {
            System.out.println("host: open " + item.getFileName());
        }

        @Override
        public void showEmptyView(boolean isEmpty) {
            System.out.println("host: empty " + isEmpty);
        }
    }

    @Test
    public void fileDirectory() {
        // Both file messages are committed in one transaction before the page opens, so the
        // adapter's query finds them. The second one is dated 172800000 ms, which is two days,
        // before the first.
        Realm realm = MessageDatabaseManager.getInstance().getRealmUiThread();
        realm.beginTransaction();
        long now = System.currentTimeMillis();
        realm.copyToRealm(new MessageItem("ann@example.com/phone", "bob@example.com",
                "101{\"filename\":\"report.pdf.qi\",\"filelink\":\"https://files.example.com/1\",\"filesize\":20480}", true, "m1", now));
        realm.copyToRealm(new MessageItem("ann@example.com/phone", "bob@example.com",
                "101{\"filename\":\"notes.txt.qi\",\"filelink\":\"https://files.example.com/2\",\"filesize\":300}", false, "m2", now - 172800000L));
        realm.commitTransaction();

        Activity host = Robolectric.setupActivity(Activity.class);
        FilesPage page = new FilesPage();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Idling lets the list bind its rows before they are printed and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        print("files", host);
        RecyclerView list = (RecyclerView) page.getView();
        // Clicking the first row's item should reach onFileClick, which prints that file's name.
        list.getChildAt(0).findViewById(R.id.directory_item).performClick();

        // Android filters run off the main thread and publish through it. The loop therefore idles
        // in 50 ms steps, at most 100 times, until exactly one item is left; it does not fail if
        // that never happens.
        page.adapter.getFilter().filter("notes");
        for (int i = 0; i < 100 && page.adapter.getItemCount() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // An explicit measure and layout at 480 by 800 makes the filtered rows the list's children
        // before print walks them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        print("files, search \"notes\"", host);
    }

    /** A host of PriorityPreference: a settings page with the account's priority. */
    public static class AccountSettings extends PreferenceFragment {
    }

    @Test
    public void priority() {
        Activity host = Robolectric.setupActivity(Activity.class);
        AccountSettings page = new AccountSettings();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The screen is created and attached only after commitNow, once the fragment and its
        // PreferenceManager exist.
        PreferenceScreen screen = page.getPreferenceManager().createPreferenceScreen(host);
        page.setPreferenceScreen(screen);
        PriorityPreference priority = new PriorityPreference(host);
        priority.setKey("priority");
        priority.setTitle("Priority");
        screen.addPreference(priority);
        // The summary is printed for a positive and a negative priority, so the example shows how
        // the preference presents each.
        priority.setText("10");
        System.out.println("priority 10, summary: " + priority.getSummary());
        priority.setText("-5");
        System.out.println("priority -5, summary: " + priority.getSummary());
    }

    @Test
    public void networkAndKeys() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // loadKey may return null, and both branches print. The text form is trimmed before
        // printing.
        byte[] key = KeyUtils.getInstance().loadKey(context);
        System.out.println(key == null ? "install key: none, the keystore could not wrap it"
                : "install key: " + key.length + " bytes, as text " + KeyUtils.getInstance().loadKeyAsString(context).trim());

        AccountItem account = Accounts.logIn("ann");
        Activity host = Robolectric.setupActivity(Activity.class);
        // The connection is dropped before the callback is registered, so the helper starts while
        // offline.
        account.getConnection().disconnect();
        final CountDownLatch called = new CountDownLatch(1);
        NetworkUtils.doCallBackWhenNetworkRecovered(() -> {
            System.out.println("callback: the connection is back");
            called.countDown();
        }, host);
        // The sleep waits in real time, and the idle then runs what has been posted to the main
        // looper by then, such as the toast printed below.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("while offline the host shows: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Accounts.logInAgain(account);
        // logInAgain reconnects the account. The callback is awaited for up to ten seconds, and
        // the line prints whether it came.
        System.out.println("called back: " + called.await(10, TimeUnit.SECONDS));
    }

    /**
     * Idles first so that work posted to the main looper has run before the views are read.
     */
    private static void print(String title, Activity host) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + title);
        Launcher.print(host.getWindow().getDecorView());
    }
}
