/*
 * Drives HomeActivity under Robolectric with accounts logged in through the Accounts helpers. The
 * first test checks that a message sent from one account's chat page reaches the other account's
 * recent-chats list as unread, and that opening the chat marks it read on both sides. The second
 * test checks that a roster contact appears by name on the contacts tab. setUp and tearDown both
 * clear every account, so each test starts with none and logs in its own. The helper row waits
 * until the RecyclerView has bound a position before returning its view, and text reads a TextView
 * inside that row.
 */
package com.quarelio.android.loginmodule.login.ui;

import static com.dorrotro.android.data.Accounts.await;
import static com.dorrotro.android.data.Accounts.logIn;
import static com.dorrotro.android.data.Accounts.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.message.AbstractChat;
import com.dorrotro.android.data.message.MessageManager;
import com.dorrotro.android.data.roster.RosterManager;
import com.dorrotro.android.ui.fragment.ChatFragment;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.group.ViewPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Recent chats, contacts and the chat page: two accounts on the server stand-in, each on its home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeActivityTest {
    /**
     * Kept as fields so tearDown can close them; a field stays null in a test that never builds
     * that screen.
     */
    private ActivityController<HomeActivity> annHome;
    private ActivityController<HomeActivity> bobHome;

    @Before
    public void setUp() {
        AccountManager.getInstance().clearAllAccounts();
    }

    @After
    public void tearDown() {
        // Only controllers a test actually built are closed, because the contacts test leaves
        // annHome null.
        for (ActivityController<HomeActivity> home : new ActivityController[] {annHome, bobHome}) {
            if (home != null) {
                home.pause().stop().destroy();
            }
        }
        AccountManager.getInstance().clearAllAccounts();
    }

    /** The row of the list at the position, once the list shows it. */
    private static View row(final RecyclerView list, final int position) throws Exception {
        // findViewHolderForAdapterPosition returns null until layout has bound that position, so
        // the call polls first and the second lookup below is then non-null.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aMessageSentFromTheChatPageIsListedUnreadByThePeerWhoOpensAndReadsIt() throws Exception {
        AccountItem bob = logIn("bob"); // the first account: the one home lists
        AccountItem ann = logIn("ann");
        // ann's home is built from a specific-chat intent addressed to bob, so it opens on the
        // chat page, as the next assertion checks, instead of on the list.
        annHome = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.createSpecificChatIntent(RuntimeEnvironment.getApplication(), ann.getAccount(), user(bob))).setup();
        HomeActivity annActivity = annHome.get();
        assertEquals(ViewPagerAdapter.PAGE_POSITION_CHAT, ((ViewPager) annActivity.findViewById(R.id.home_pager)).getCurrentItem());
        ((EditText) annActivity.findViewById(R.id.chat_input)).setText("hello bob");
        annActivity.findViewById(R.id.chat_send).performClick();
        annHome.pause();

        // Built with no intent, this home shows the first account's lists, which is bob per the
        // comment above.
        bobHome = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity bobActivity = bobHome.get();
        RecyclerView chats = bobActivity.findViewById(R.id.recent_chats_recycler_view);
        View chat = row(chats, 0);
        // The unread counter is awaited as "1", one message from ann, before the preview text and
        // badge visibility are asserted.
        await(() -> "1".equals(text(chat, R.id.circular_notification_view)));
        assertEquals("hello bob", text(chat, R.id.chattext));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.circular_notification_view).getVisibility());

        // The pager switch after the click is awaited rather than asserted at once.
        chat.findViewById(R.id.rlmainlayout).performClick();
        await(() -> ((ViewPager) bobActivity.findViewById(R.id.home_pager)).getCurrentItem() == ViewPagerAdapter.PAGE_POSITION_CHAT);
        assertTrue(ChatFragment.isShowing);
        assertEquals("hello bob", text(row(bobActivity.findViewById(R.id.chat_messages), 0), R.id.chat_message_text));
        AbstractChat annsChat = MessageManager.getInstance().getOrCreateChat(ann.getAccount(), user(bob));
        await(() -> annsChat.getLastMessage().isRead()); // bob's read marker reached ann
        // Row 0 is fetched again on every poll instead of reusing chat, so the check reads
        // whichever view currently shows the first position.
        await(() -> row(chats, 0).findViewById(R.id.circular_notification_view).getVisibility() == View.GONE);
    }

    @Test
    public void theContactsTabListsTheRosterWithTheContactsNames() throws Exception {
        AccountItem bob = logIn("bob");
        AccountItem ann = logIn("ann");
        // The roster update is awaited until it holds one contact, so home is not built with an
        // empty contacts list.
        RosterManager.addUserToContacts(bob.getAccount(), user(ann));
        await(() -> RosterManager.getInstance().getAccountRosterContacts(bob.getAccount()).size() == 1);

        bobHome = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView contacts = bobHome.get().findViewById(R.id.card_recycler_view);
        await(() -> "ann Lee".equals(text(row(contacts, 0), R.id.textView))); // the name ann logged in with
    }
}
