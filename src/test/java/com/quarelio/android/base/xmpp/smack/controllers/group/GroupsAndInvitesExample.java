package com.quarelio.android.base.xmpp.smack.controllers.group;

import static com.dorrotro.android.data.Accounts.await;

import android.content.Context;

import com.dorrotro.android.data.Accounts;
import com.quarelio.android.base.event.ChatIntentEvent;
import com.quarelio.android.base.event.ChatInviteEvent;
import com.quarelio.android.base.event.GroupChatEvent;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.controllers.ChatManagerController;
import com.quarelio.android.base.xmpp.smack.controllers.RegistrationController;
import com.quarelio.android.base.xmpp.smack.controllers.SecureChatController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/**
 * Example of the library calls for invites and groups between two accounts, Ann and Bob, each run against the XMPP
 * server stand-in and its result printed. It is not part of the test run; run it with
 * {@code mvn -B -ntp test -Dtest=GroupsAndInvitesExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsAndInvitesExample {
    private final Map<Class<?>, Object> events = new ConcurrentHashMap<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private XmppServer server;

    /** The invite calls report on the event bus. */
    @Subscribe
    public void onEvent(Object event) {
        events.put(event.getClass(), event);
    }

    private <T> T event(final Class<T> type) throws Exception {
        await(() -> events.containsKey(type));
        return type.cast(events.remove(type));
    }

    /**
     * Logs in on a stream of its own, hands the connection its chat managers, and leaves the app with this account's
     * keys (User and the crypto files), which the next calls use: the app keeps one account's.
     */
    private Connection logIn(String email, String firstName) throws Exception {
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);
        System.out.println("log in " + email + ": pass hash "
                + Accounts.authenticateAs(connection, email, server.lastMail(email, "password"), firstName, "example-device"));
        connection.setChatManagerInstance(ChatManager.getInstanceFor(connection.getConnection()));
        connection.setMultiUserChatManager(MultiUserChatManager.getInstanceFor(connection.getConnection()));
        return connection;
    }

    @Test
    public void run() throws Exception {
        server = TestServer.get();
        EventBus.getDefault().register(this);
        String ann = "ann.groups@example.com", bob = "bob.groups@example.com";
        for (String email : new String[]{ann, bob}) {
            RegistrationController.register(email, "example-device",
                    new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context), context, "AUTH1");
        }
        String annQiid = server.accounts.byEmail(ann).qiid, bobQiid = server.accounts.byEmail(bob).qiid;
        Connection b = logIn(bob, "bob");
        Connection a = logIn(ann, "ann");
        ChatManagerController chat = new ChatManagerController();

        // CTIV, CTAC, CTIT: Ann's invite link; Bob accepts it, then sends his chat intent straight to Ann's JID, which
        // Ann's app checks against the link's hash (with her keys) and answers.
        String link = SecureChatController.chatInvite(a.getConnection(), annQiid, User.getInstance().getPassHash(), context);
        System.out.println("SecureChatController.chatInvite: " + link);
        SecureChatController.chatInviteAccept(b, GroupsAndInvitesTest.parameter(link, "ciid"), bobQiid, GroupsAndInvitesTest.parameter(link, "hash"), context);
        ChatInviteEvent accepted = event(ChatInviteEvent.class);
        System.out.println("SecureChatController.chatInviteAccept: " + accepted.getResult());
        SecureChatController.chatIntent(b, accepted.getCiidHash(), accepted.getTargetJid(), bobQiid, accepted.getCiid());
        System.out.println("SecureChatController.chatIntent: " + event(ChatIntentEvent.class).getResult());
        System.out.println("ChatManagerController.sendMessage: " + chat.sendMessage("Hi Ann", b, annQiid + "@localhost"));
        System.out.println("ChatManagerController.sendFile: " + chat.sendFile("minutes.txt", "https://localhost/f/1", 22,
                "Minutes", annQiid + "@localhost", b, "keyuid-1"));

        // CGRP and GAUT as Ann: a group (named by its room's JID) and a new code for it; the MUC room; Bob made admin.
        String team = "team_" + annQiid + "@groupchat.localhost";
        GroupController groups = new GroupController();
        groups.createGroup(a, User.getInstance().getPassHash(), team, false, "", "", context);
        chat.createOrJoinGroup(a.getConnection(), team, "", "ann", "Team");
        // genGroupAuth and leaveGroup take the account's password itself (they hash it); true asks for a new code.
        System.out.println("GroupController.genGroupAuth: " + groups.genGroupAuth(a, team, server.lastMail(ann, "password"), "", true, context));
        String code = GroupsAndInvitesTest.output(groups.getOutputMessage(), "groupauthcode");
        System.out.println("  code " + code);
        chat.mucAddAdmin(a, team, bobQiid + "@localhost");
        // GTIV: Ann's invite to another group, which nobody has made yet.
        String club = "club_" + annQiid + "@groupchat.localhost";
        String groupLink = new GroupChatInviteController().groupChatInvite(a.getConnection(), annQiid, "Club", club, context);

        // JGRP as Bob (his keys now): joins with the code, enters the room, gets Ann's message.
        b = logIn(bob, "bob");
        String bobPassHash = User.getInstance().getPassHash();
        System.out.println("GroupController.joinGroup: " + groups.joinGroup(b, bobPassHash, code, context));
        chat.createOrJoinGroup(b.getConnection(), team, "", "bob", "Team");
        MultiUserChat bobsTeam = MultiUserChatManager.getInstanceFor(b.getConnection()).getMultiUserChat(JidCreate.entityBareFrom(team));
        System.out.println("ChatManagerController.sendGroupMessage: " + chat.sendGroupMessage(a, "Hello team", team));
        System.out.println("  Bob got: " + GroupsAndInvitesTest.nextBody(bobsTeam));

        // GTAC, then CGRP (Bob makes the group, with Ann in it), the room, GTIZ (the group's code for later invitees).
        new GroupChatInviteController().groupChatInviteAccept(b, bobQiid, GroupsAndInvitesTest.parameter(groupLink, "giid"), "bob", bobPassHash, context);
        GroupChatEvent joined = event(GroupChatEvent.class);
        System.out.println("GroupChatInviteController.groupChatInviteAccept: " + joined.getGroupJid() + ", code " + joined.getGroupCode());
        // Bob owns the club's room: he takes Ann's membership of it back.
        System.out.println("ChatManagerController.revokeMembership: " + chat.revokeMembership(b, club, annQiid + "@localhost"));

        // LGRP and the MUC exit: Bob leaves the team.
        System.out.println("GroupController.leaveGroup: " + groups.leaveGroup(b, team, server.lastMail(bob, "password"), "", "", context));
        System.out.println("ChatManagerController.exitGroup: " + chat.exitGroup(b, team));
        EventBus.getDefault().unregister(this);
    }
}
