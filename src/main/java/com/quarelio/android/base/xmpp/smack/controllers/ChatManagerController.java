/*
 * Wraps Smack's one-to-one chat and multi-user chat APIs for the app's Connection object, turning
 * caught failures into status strings, or into false for createOrJoinGroup, instead of throwing.
 * Direct and file messages go through the connection's ChatManager to a bare JID; a file message's
 * body is a content-type prefix, a caption and a JSON link built by KeyShareProvider. Room
 * operations fetch a MultiUserChat by room JID. The invite, admin, revoke and exit paths first
 * find the caller as an occupant, using the current User's first name as the room nickname, and
 * check its affiliation before acting.
 */
package com.quarelio.android.base.xmpp.smack.controllers;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.models.ChatContentType;
import com.quarelio.android.base.xmpp.smack.providers.qi.KeyShareProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MucConfigFormManager;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChatManagerController {

   /**
    * Parses receiver as a bare JID, opens or reuses a chat with it and sends message as the body.
    * It returns "Message Sent" on success, or the exception's text when the JID is malformed, the
    * connection is down or the thread is interrupted.
    */
   public String sendMessage(String message,  Connection connection, String receiver) {
        ChatManager chatManager = connection.getChatManagerInstance();

        try {
            EntityBareJid destinationJID = JidCreate.entityBareFrom(receiver);
            System.out.println("The bare jid received " + destinationJID);
            // chatWith hands back the existing Chat for this JID if there is one, otherwise it
            // creates one.
            Chat mChat = chatManager.chatWith(destinationJID);
            Message msg = new Message();
            msg.setBody(message);
            // Both sendMessage and sendFile attach this same fixed Jive property pair before
            // sending.
            JivePropertiesManager.addProperty(msg, "favoriteColor","red");
            try {
                mChat.send(msg);
            } catch (SmackException.NotConnectedException e) {
                return e.toString();
            }

            return "Message Sent";
        } catch (XmppStringprepException | InterruptedException e) {
            return e.toString();
        }
    }

    /**
     * path is passed to getFileBody as the file name. fileBody is null when either path or
     * fileLink is null, and that case returns the error string without touching the connection.
     */
    public String sendFile(final String path, final String fileLink, long fileSize, String caption, String receiver,    Connection connection, String keyId){
        String fileBody = getFileBody(path, fileLink, fileSize, keyId);
        if (fileBody != null) {
            ChatManager chatManager = connection.getChatManagerInstance();

            try {
                EntityBareJid destinationJID = JidCreate.entityBareFrom(receiver);
                System.out.println("The bare jid received " + destinationJID);
                Chat mChat = chatManager.chatWith(destinationJID);
                Message msg = new Message();
                // The FILE marker, the caption and the JSON link are joined with no separator; a
                // null caption is formatted as the literal text null.
                String s = String.format("%s%s%s", ChatContentType.FILE.getStrValue(), caption, fileBody);
                msg.setBody(s);
                JivePropertiesManager.addProperty(msg, "favoriteColor","red");
                try {
                    mChat.send(msg);
                } catch (SmackException.NotConnectedException e) {
                    return e.toString();
                }

                // Returns the full body that was sent, not just a status.
                return String.format("File Sent: %s", s);
            } catch (XmppStringprepException | InterruptedException e) {
                return e.toString();
            }

        } else {
            return "Cannot send empty filename and filelink";
        }
    }

    /**
     * Static helper that returns null unless both fileName and fileLink are non-null; fileSize and
     * keyId go to the JSON builder without any checks here.
     */
    public static String getFileBody(final String fileName, final String fileLink, final long fileSize, String keyId) {
        String s = null;
        if ((fileName != null) && (fileLink != null)) {
            KeyShareProvider keyProvider = new KeyShareProvider();
            s = keyProvider.generateFileLinkJson(fileName, fileLink, fileSize, keyId);
        }
        return s;
    }

    /**
     * Sends to the room without checking isJoined; roomName must parse as a bare JID, and a
     * malformed one returns the exception text.
     */
    public String sendGroupMessage(Connection connection, String message, String roomName){
        MultiUserChatManager manager = connection.getMultiUserChatManager();
        try {
            EntityBareJid jid = JidCreate.entityBareFrom(roomName);
            System.out.println("Chatroom: " + jid);
            MultiUserChat multiUserChat = manager.getMultiUserChat(jid);
            multiUserChat.sendMessage(message);
            return "Message sent to group";
        } catch (XmppStringprepException | SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    /**
     * Takes the raw AbstractXMPPConnection, not the app's Connection wrapper. It returns true once
     * the room is joined or created and configured, and false on any listed exception, including a
     * ParseException from a malformed historyWindow.
     */
    public boolean createOrJoinGroup(AbstractXMPPConnection connection, String roomName, String historyWindow, String nickname, String groupName){
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
        try {
            MultiUserChat multiUserChat = manager.getMultiUserChat(JidCreate.entityBareFrom(roomName));
            // The room is entered under this nickname. The owner and admin checks in the other
            // methods look the caller up by the user's first name, so they find the caller only
            // when the two are the same.
            MucEnterConfiguration.Builder builder = multiUserChat.getEnterConfigurationBuilder(Resourcepart.from(nickname));

            // An empty historyWindow requests no history limit. Otherwise it must match the
            // yyyy/MM/dd HH:mm:ss pattern (four-digit year, slash-separated month and day, then
            // 24-hour time) and is read in the device's default time zone.
            if (!historyWindow.isEmpty()){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = sdf.parse(historyWindow);
                builder.requestHistorySince(date);
            }

            MucEnterConfiguration mucEnterConfiguration = builder.build();
            MultiUserChat.MucCreateConfigFormHandle form = multiUserChat.createOrJoin(mucEnterConfiguration);
            // A handle is only returned when the room was newly created and still needs configuring
            if (form != null){
                MucConfigFormManager configFormManager = form.getConfigFormManager();

                // The answer form starts from the room's current configuration form and makes the
                // room unprotected, public, persistent and open to non-members, with invites and
                // subject changes allowed, named groupName.
                Form answerForm = multiUserChat.getConfigurationForm().createAnswerForm();
                answerForm.setAnswer("muc#roomconfig_passwordprotectedroom", false);
                answerForm.setAnswer("muc#roomconfig_roomname", groupName);
                answerForm.setAnswer("muc#roomconfig_persistentroom", true);
                answerForm.setAnswer("muc#roomconfig_changesubject", true);
                answerForm.setAnswer("muc#roomconfig_publicroom", true);
                answerForm.setAnswer("muc#roomconfig_allowinvites", true);
                answerForm.setAnswer("muc#roomconfig_membersonly", false);

                // The steps run in this sequence: set the subject, submit the handle's
                // configuration form, then send the custom answer form, so the custom answers are
                // the last configuration sent.
                multiUserChat.changeSubject(groupName);
                configFormManager.submitConfigurationForm();
                multiUserChat.sendConfigurationForm(answerForm);
            }
            return true;
        } catch (XmppStringprepException | InterruptedException | SmackException.NoResponseException | MultiUserChatException.MucAlreadyJoinedException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | MultiUserChatException.NotAMucServiceException | ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requires the caller to have joined the room and to hold the owner affiliation there. If the
     * caller entered under a nickname other than the current user's first name, the lookup returns
     * null and the result is "User is not an occupant".
     */
    public String mucInvite(Connection connection, String roomJIDString, String userJIDString){
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection.getConnection());
        try {
            EntityBareJid roomJid = JidCreate.entityBareFrom(roomJIDString);
            MultiUserChat multiUserChat = manager.getMultiUserChat(roomJid);
            if (!multiUserChat.isJoined()) {
                return "You have not yet joined this chat room.";
            }
            // Resourcepart.from throws XmppStringprepException for a first name that is not a
            // valid resource, which ends in the generic error string.
            EntityFullJid from = JidCreate.entityFullFrom(roomJid, Resourcepart.from(User.getInstance().getFirstName()));
            Occupant occupant = multiUserChat.getOccupant(from);
            if (occupant != null){
                MUCAffiliation affiliation = occupant.getAffiliation();
                System.out.println(String.format("Affiliation: %s", affiliation.toString()));
                if (!affiliation.equals(MUCAffiliation.owner)){
                    return String.format("Failed because user's affiliation is %s", affiliation.toString());
                }
                EntityBareJid userJID = JidCreate.entityBareFrom(userJIDString);
                // The invite is sent with an empty reason, and the invitee is granted admin at
                // once, without waiting for the invitation to be accepted.
                multiUserChat.invite(userJID, "");
                multiUserChat.grantAdmin(userJID);
                return String.format("An invitation has been sent to %s to join %s", userJID.toString(), roomJid.toString());
            }
            return "User is not an occupant";
        } catch (XmppStringprepException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | InterruptedException | SmackException.NoResponseException e) {
            e.printStackTrace();
        }
        return "An error occured.";
    }

    /**
     * Applies the same owner check as mucInvite but does not check isJoined first; it relies on
     * the occupant lookup alone.
     */
    public String mucAddAdmin(Connection connection, String roomJIDString, String userJIDString){
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection.getConnection());
        try {
            EntityBareJid roomJid = JidCreate.entityBareFrom(roomJIDString);
            MultiUserChat multiUserChat = manager.getMultiUserChat(roomJid);
            EntityFullJid from = JidCreate.entityFullFrom(roomJid, Resourcepart.from(User.getInstance().getFirstName()));
            Occupant occupant = multiUserChat.getOccupant(from);
            if (occupant != null){
                MUCAffiliation affiliation = occupant.getAffiliation();
                // The affiliation is logged through Logger.error here, where the sibling methods
                // print it with System.out.
                Logger.error(String.format("Affiliation: %s", affiliation.toString()));
                if (!affiliation.equals(MUCAffiliation.owner)){
                    return String.format("Failed because user's affiliation is %s", affiliation.toString());
                }
                EntityBareJid userJID = JidCreate.entityBareFrom(userJIDString);
                multiUserChat.grantAdmin(userJID);
                return String.format("%s has successfully been added as an admin to %s", userJID.toString(), roomJid.toString());
            }
            return "User is not an occupant";
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        }
        return "An error occured.";
    }

    /**
     * Owner-only, like mucInvite, with the same first-name nickname.
     */
    public String revokeMembership(Connection connection, String roomJIDString, String userJIDString){
        AbstractXMPPConnection abstractXMPPConnection = connection.getConnection();
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(abstractXMPPConnection);
        try {
            EntityBareJid roomJid = JidCreate.entityBareFrom(roomJIDString);
            MultiUserChat multiUserChat = manager.getMultiUserChat(roomJid);
            if (!multiUserChat.isJoined()) {
                return "You have not yet joined this chat room.";
            }
            EntityFullJid from = JidCreate.entityFullFrom(roomJid, Resourcepart.from(User.getInstance().getFirstName()));
            Occupant occupant = multiUserChat.getOccupant(from);
            if (occupant != null){
                MUCAffiliation affiliation = occupant.getAffiliation();
                System.out.println(String.format("Affiliation: %s", affiliation.toString()));
                if (!affiliation.equals(MUCAffiliation.owner)){
                    return String.format("Failed because user's affiliation is %s", affiliation.toString());
                }
                EntityBareJid userJID = JidCreate.entityBareFrom(userJIDString);
                // Server-side refusals surface as XMPPErrorException and end in the generic error
                // string.
                multiUserChat.revokeMembership(userJID);
                return String.format("Removed %s from %s", userJID.toString(), roomJid.toString());
            }
            return "User is not an occupant";
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        }
        return "An error occured.";
    }

    /**
     * Leaves a room by revoking the caller's own membership instead of calling leave. It goes
     * ahead only when the caller's affiliation is admin, so an owner or a plain member gets the
     * failure string.
     */
    public String exitGroup(Connection connection, String roomJIDString){
        AbstractXMPPConnection abstractXMPPConnection = connection.getConnection();
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(abstractXMPPConnection);
        try {
            EntityBareJid roomJid = JidCreate.entityBareFrom(roomJIDString);
            MultiUserChat multiUserChat = manager.getMultiUserChat(roomJid);
            // The nickname is the user's first name, as in revokeMembership.
            EntityFullJid from = JidCreate.entityFullFrom(roomJid, Resourcepart.from(User.getInstance().getFirstName()));
            Occupant occupant = multiUserChat.getOccupant(from);
            if (occupant != null){
                MUCAffiliation affiliation = occupant.getAffiliation();
                System.out.println(String.format("Affiliation: %s", affiliation.toString()));
                if (!affiliation.equals(MUCAffiliation.admin)){
                    return String.format("Failed because user's affiliation is %s", affiliation.toString());
                }
                // getUser gives this connection's own full JID, which is what revokeMembership
                // receives here.
                multiUserChat.revokeMembership(abstractXMPPConnection.getUser());
                return String.format("Exit from %s", roomJid.toString());
            }
            return "User is not an occupant";
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        }
        return "An error occured.";
    }
}
