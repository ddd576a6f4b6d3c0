/*
 * Tests group codes, joining and leaving groups, and chat and group invite links between two
 * accounts on the TestServer. Each account registers on a connection of its own and logs in on
 * another through logIn, which also attaches Smack's ChatManager and MultiUserChatManager. The app
 * holds one account's keys, so User.getInstance().getPassHash() belongs to whoever logged in last,
 * and each test orders its logins around that. The invite controllers report through EventBus:
 * onEvent collects every posted event and event waits until one of the requested type appears.
 * output and parameter pull values out of controller output text and invite links, and nextBody
 * reads room messages.
 */
package com.quarelio.android.base.xmpp.smack.controllers.group;

import static com.dorrotro.android.data.Accounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrotro.android.data.Accounts;
import com.quarelio.android.base.event.ChatIntentCompleteEvent;
import com.quarelio.android.base.event.ChatIntentEvent;
import com.quarelio.android.base.event.ChatInviteEvent;
import com.quarelio.android.base.event.GroupChatEvent;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.controllers.ChatManagerController;
import com.quarelio.android.base.xmpp.smack.controllers.SecureChatController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.protocol.qi.ProtocolOrchestrator;
import com.quarelio.android.base.xmpp.smack.sasl.QuareLioMechanism;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/** Group codes, joining and leaving, and invite links, between two accounts on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupsAndInvitesTest {
    private XmppServer server;
    private Context context;
    /**
     * A single controller serves both accounts; each call names the connection or room it acts on.
     */
    private final ChatManagerController chat = new ChatManagerController();

    /**
     * Events are only ever added, never removed, so event returns the first one of a type for the
     * rest of the test. The copy-on-write list lets event iterate while EventBus adds to it from
     * another thread.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        context = RuntimeEnvironment.getApplication();
        // Registers this test instance with the default EventBus so that onEvent receives the
        // controllers' events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregisters so this instance stops collecting events once the test is done.
        EventBus.getDefault().unregister(this);
    }

    /** Registers the address (its name before "-") on a stream of its own and returns it. */
    private String register(String email) throws Exception {
        // The returned password is dropped; password reads it back from the server's mail log when
        // it is needed.
        Accounts.register(new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context), email);
        return email;
    }

    /**
     * Logs in on a stream of its own, and hands the connection its chat managers, as an app that embeds the calls
     * does. The app keeps one account's keys (User and the crypto files), this account's from now on.
     */
    private Connection logIn(String email) throws Exception {
        Connection connection = new Connection(new QuareLioMechanism(new ProtocolOrchestrator()), context);
        Accounts.authenticateAs(connection, email, password(email), email.substring(0, email.indexOf('-')), "guid-1");
        connection.setChatManagerInstance(ChatManager.getInstanceFor(connection.getConnection()));
        connection.setMultiUserChatManager(MultiUserChatManager.getInstanceFor(connection.getConnection()));
        return connection;
    }

    /** The password the server mailed: genGroupAuth and leaveGroup take it, and hash it themselves. */
    private String password(String email) {
        return server.lastMail(email, "password");
    }

    private String jid(String email) {
        // An account's JID is its qiid followed by "@localhost".
        return server.accounts.byEmail(email).qiid + "@localhost";
    }

    /** The value of a key in a controller's output message. */
    static String output(String message, String key) {
        // Takes the text after the first "key=" up to the next newline or the end, e.g.
        // "groupauthcode=X7\nother=1" gives "X7".
        String value = message.substring(message.indexOf(key + "=") + key.length() + 1);
        return value.contains("\n") ? value.substring(0, value.indexOf('\n')) : value;
    }

    /** The next message with a body that the room brings (the subject comes first), or null after five seconds. */
    static String nextBody(MultiUserChat room) throws Exception {
        Message m;
        do {
            // Each wait lasts up to 5000 ms. Messages without a body, such as the subject, are
            // skipped, and a null result ends the loop.
            m = room.nextMessage(5000);
        } while (m != null && m.getBody() == null);
        return m == null ? null : m.getBody();
    }

    @Test
    public void secondAccountJoinsWithTheGroupsCodeGetsAGroupMessageAndLeaves() throws Exception {
        String bea = register("bea-groups@example.com");
        Connection ann = logIn(register("ann-groups@example.com"));
        String room = "team_" + server.accounts.byEmail("ann-groups@example.com").qiid + "@groupchat.localhost";
        GroupController groups = new GroupController();
        assertEquals("success", groups.createGroup(ann, User.getInstance().getPassHash(), room, false, "", "", context));
        // createGroup's output already carries a code; it is kept to show that it stops working
        // once a new code has been generated.
        String firstCode = output(groups.getOutputMessage(), "groupauthcode");
        assertTrue(chat.createOrJoinGroup(ann.getConnection(), room, "", "ann", "Team"));
        // true asks for a new code. The mailed password is passed in plain form because the
        // controller hashes it itself.
        assertEquals("success", groups.genGroupAuth(ann, room, password("ann-groups@example.com"), "", true, context));
        String code = output(groups.getOutputMessage(), "groupauthcode");
        assertNotEquals(firstCode, code);
        // Makes bea an admin of the room before she joins it.
        chat.mucAddAdmin(ann, room, jid(bea));

        Connection b = logIn(bea);
        // bea logged in last, so the pass hash read here is hers, not ann's.
        String passHash = User.getInstance().getPassHash();
        assertTrue(groups.joinGroup(b, passHash, firstCode, context).startsWith("ERJG5001")); // the old code is void
        assertEquals("success", groups.joinGroup(b, passHash, code, context));
        // joinGroup only admits bea to the group; she still has to enter the MUC room to receive
        // messages.
        assertTrue(chat.createOrJoinGroup(b.getConnection(), room, "", "bea", "Team"));
        MultiUserChat beasRoom = MultiUserChatManager.getInstanceFor(b.getConnection()).getMultiUserChat(JidCreate.entityBareFrom(room));
        assertEquals("Message sent to group", chat.sendGroupMessage(ann, "Hello team", room));
        assertEquals("Hello team", nextBody(beasRoom));

        assertEquals("success", groups.leaveGroup(b, room, password(bea), "", "", context));
        assertEquals("Exit from " + room, chat.exitGroup(b, room));
        // A second leave after exiting is refused with ERLG5001.
        assertTrue(groups.leaveGroup(b, room, password(bea), "", "", context).startsWith("ERLG5001")); // no longer a member
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /** The first event of the type that has been posted, once one has. */
    private <T> T event(final Class<T> type) throws Exception {
        // Passes await a check that scans the whole list for an instance of the type, so
        // subclasses count too.
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Object e : events) if (type.isInstance(e)) return true;
                return false;
            }
        });
        for (Object e : events) if (type.isInstance(e)) return type.cast(e);
        return null;
    }

    static String parameter(String link, String name) throws Exception {
        // Takes the text after "name=" up to the next "&" and URL-decodes it, e.g.
        // "?ciid=a%2Bb&hash=x" gives "a+b" for "ciid".
        String value = link.substring(link.indexOf(name + "=") + name.length() + 1);
        return URLDecoder.decode(value.contains("&") ? value.substring(0, value.indexOf('&')) : value, "UTF-8");
    }

    @Test
    public void chatInviteLinkAcceptedByASecondAccountWhichThenChatsWithTheFirst() throws Exception {
        Connection bea = logIn(register("bea-ct@example.com"));
        String ann = register("ann-ct@example.com");
        // ann logs in after bea, so the app holds ann's keys, which check bea's chat intent.
        Connection a = logIn(ann); // the inviter's keys check the invitee's intent
        final List<String> annGot = new CopyOnWriteArrayList<>();
        // Records each message that reaches ann as "from: body", for the wait at the end of the
        // test.
        ChatManager.getInstanceFor(a.getConnection()).addIncomingListener(new IncomingChatMessageListener() {
            public void newIncomingMessage(EntityBareJid from, Message message, Chat c) {
                annGot.add(from + ": " + message.getBody());
            }
        });
        String link = SecureChatController.chatInvite(a.getConnection(), server.accounts.byEmail(ann).qiid,
                User.getInstance().getPassHash(), context);
        assertTrue(link, link.startsWith("https://localhost/chatsecure?ciid="));

        String beaQiid = server.accounts.byEmail("bea-ct@example.com").qiid;
        SecureChatController.chatInviteAccept(bea, parameter(link, "ciid"), beaQiid, parameter(link, "hash"), context);
        ChatInviteEvent accepted = event(ChatInviteEvent.class);
        // The accepted invite points at ann's JID, which is where bea sends her chat intent.
        assertEquals(a.getConnection().getUser().toString(), accepted.getTargetJid());
        assertTrue(accepted.shouldSendChatIntent());
        SecureChatController.chatIntent(bea, accepted.getCiidHash(), accepted.getTargetJid(), beaQiid, accepted.getCiid());
        assertEquals("success", event(ChatIntentEvent.class).getResult());
        // The completion event names bea's JID as the acceptee.
        assertEquals(bea.getConnection().getUser().toString(), event(ChatIntentCompleteEvent.class).getAccepteeJid());

        assertEquals("Message Sent", chat.sendMessage("Hi Ann", bea, jid(ann)));
        // Waits until ann's listener has recorded bea's message under bea's bare JID.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return annGot.contains(beaQiid + "@localhost: Hi Ann");
            }
        });
    }

    @Test
    public void groupInviteLinkAcceptedByASecondAccountWhichThenChatsWithTheFirstInTheGroup() throws Exception {
        String bea = register("bea-gt@example.com");
        String ann = register("ann-gt@example.com");
        Connection a = logIn(ann);
        String room = "books_" + server.accounts.byEmail(ann).qiid + "@groupchat.localhost";
        // Invites to a room that does not exist yet; accepting the invite is what creates it.
        String link = new GroupChatInviteController().groupChatInvite(a.getConnection(), server.accounts.byEmail(ann).qiid,
                "Books", room, context);

        // bea's login replaces ann's keys, so the pass hash passed on is bea's.
        Connection b = logIn(bea);
        new GroupChatInviteController().groupChatInviteAccept(b, server.accounts.byEmail(bea).qiid, parameter(link, "giid"),
                "bea", User.getInstance().getPassHash(), context);
        GroupChatEvent accepted = event(GroupChatEvent.class);
        assertEquals(room, accepted.getGroupJid());
        // getGroupCode is compared with the text "null", which shows that accepting the invite
        // produced a group code.
        assertNotEquals("null", accepted.getGroupCode()); // bea made the group, with ann in it
        // Accepting the invite also leaves bea joined to the MUC room.
        assertTrue(MultiUserChatManager.getInstanceFor(b.getConnection()).getMultiUserChat(JidCreate.entityBareFrom(room)).isJoined());

        assertTrue(chat.createOrJoinGroup(a.getConnection(), room, "", "ann", "Books"));
        MultiUserChat annsRoom = MultiUserChatManager.getInstanceFor(a.getConnection()).getMultiUserChat(JidCreate.entityBareFrom(room));
        assertEquals("Message sent to group", chat.sendGroupMessage(b, "Welcome", room));
        // ann enters the room after bea, and nextBody skips the subject to reach bea's message.
        assertEquals("Welcome", nextBody(annsRoom));
    }
}
