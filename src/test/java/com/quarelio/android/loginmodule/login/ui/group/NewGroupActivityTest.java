/*
 * Creates a group through HomeActivity's "New group" menu. Two extra users are registered and
 * connected as plain Smack connections and added to ann's roster. NewGroupActivity is then started
 * from the intent that home records, both contacts are ticked, and a name is entered. The test
 * checks that the button is disabled without a name and that a double tap still gives one room. It
 * also checks that the room is known to MUCManager for ann, is joined, persistent and named "Team
 * A", and lists exactly the invited users as admins. Invitations are captured by listeners
 * attached to each contact's connection before ann logs in.
 */
package com.quarelio.android.loginmodule.login.ui.group;

import static com.dorrotro.android.data.Accounts.await;
import static com.dorrotro.android.data.Accounts.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorrotro.android.data.Accounts;
import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.extension.muc.MUCManager;
import com.quarelio.android.base.xmpp.smack.controllers.AuthenticationController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.HomeActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's account makes a group of two roster contacts on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewGroupActivityTest {

    /** A user on the server stand-in, online, who is not one of the app's accounts. */
    private static XMPPTCPConnection contact(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);
        String email = name + "-group@example.com";
        AuthenticationController.authenticate(email, Accounts.register(connection, email), name, "Lee", "guid-1", connection, context);
        return connection.getConnection();
    }

    @Test
    public void aNamedGroupOfTwoContactsHasThemInvitedAsAdminsAndOpensItsChat() throws Exception {
        AccountManager.getInstance().clearAllAccounts(); // the screen uses the first account
        // A CopyOnWriteArrayList is used because invitationReceived runs on connection threads
        // while the test thread polls its size.
        final List<EntityBareJid> invited = new CopyOnWriteArrayList<>();
        XMPPTCPConnection[] contacts = {contact("bob"), contact("carl")};
        for (final XMPPTCPConnection c : contacts) {
            // Listeners are attached before the group exists, so no invitation can arrive unheard.
            MultiUserChatManager.getInstanceFor(c).addInvitationListener(new InvitationListener() {
                @Override
                public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason,
                                               String password, Message message, MUCUser.Invite invitation) {
                    // Stores the invitee's own bare JID, not the room's or the inviter's, so the
                    // list can be compared with the room's admins at the end.
                    invited.add(c.getUser().asEntityBareJid());
                }
            });
        }
        AccountItem ann = logIn("ann"); // last: the app keeps the keys of the last user logged in
        for (XMPPTCPConnection c : contacts) {
            // Entries are added with no name and no groups; these two entries are what the
            // new-group list shows as its two rows.
            Roster.getInstanceFor(ann.getConnection()).createEntry(c.getUser().asBareJid(), null, null);
        }
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The shadow only records the started intent, so the next line builds NewGroupActivity
        // from it by hand.
        shadowOf(home).clickMenuItem(R.id.menu_new_group); // home's "New group"
        final NewGroupActivity activity = Robolectric.buildActivity(NewGroupActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = activity.findViewById(R.id.card_recycler_view);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            ((CheckBox) list.getChildAt(i).findViewById(R.id.checkboxx)).setChecked(true);
        }
        View fab = activity.findViewById(R.id.fab);
        EditText name = activity.findViewById(R.id.group_name_edittext);
        // Setting the name and then clearing it checks that the button reacts to the text becoming
        // empty, not only to its initial state.
        name.setText("Team A");
        name.setText("");
        assertFalse(fab.isEnabled()); // no name, no group

        name.setText("Team A");
        assertTrue(fab.isEnabled());
        fab.performClick();
        fab.performClick(); // a double tap makes one group

        // The test waits both for the screen to finish and for both invitations, since they arrive
        // on other threads after the click.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing() && invited.size() == 2;
            }
        });
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), chat.getComponent().getClassName());
        // The expected room JID is the name without its space, "Team A" giving "TeamA_", then
        // ann's localpart, at the groupchat.localhost domain.
        EntityBareJid room = JidCreate.entityBareFrom("TeamA_" + ann.getAccount().getFullJid().getLocalpart() + "@groupchat.localhost");
        assertTrue(MUCManager.getInstance().hasRoom(ann.getAccount(), room));
        assertTrue(MultiUserChatManager.getInstanceFor(ann.getConnection()).getMultiUserChat(room).isJoined());
        // Room info is read through the first contact's connection, so it shows the configuration
        // as another user sees it.
        RoomInfo info = MultiUserChatManager.getInstanceFor(contacts[0]).getRoomInfo(room);
        assertEquals("Team A", info.getName());
        assertTrue(info.isPersistent());
        Set<EntityBareJid> admins = new HashSet<>();
        for (Affiliate admin : MultiUserChatManager.getInstanceFor(contacts[0]).getMultiUserChat(room).getAdmins()) {
            admins.add(admin.getJid().asEntityBareJidOrThrow());
        }
        // Comparing sets proves both contacts are admins and no one else is; the size check on the
        // next line adds that each was invited only once, which a set alone would hide.
        assertEquals(new HashSet<>(invited), admins);
        assertEquals(2, invited.size());
    }
}
