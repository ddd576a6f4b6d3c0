/*
 * Runs the group-invite flow over an XMPP connection: it sends invite, accept and initialized
 * requests through three protocol helper objects, and after each request it reconnects a
 * connection that is still open but no longer authenticated. Accepting runs off the main thread in
 * an AsyncTask that calls groupChatAccept. That method parses the server's JSON reply, then either
 * creates the group through GroupController or joins it by group code. It then joins the chat room
 * through ChatManagerController and, when a group code is known, sends the initialized notice. The
 * resulting GroupChatEvent is posted on the default EventBus once the task finishes.
 */
package com.quarelio.android.base.xmpp.smack.controllers.group;

import android.content.Context;
import android.os.AsyncTask;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.event.GroupChatEvent;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat.GroupChatAccept;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat.GroupChatInitialized;
import com.quarelio.android.base.xmpp.QuareLioChatProtocols.chat.GroupChatInvite;
import com.quarelio.android.base.xmpp.smack.controllers.ChatManagerController;
import com.quarelio.android.base.xmpp.smack.model.Connection;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatInviteController
{
	/**
	 * Each helper is created once per controller and reused by every call on that instance.
	 */
	GroupChatInvite groupChatInviteConnection = new GroupChatInvite();
	GroupChatAccept groupChatAcceptConnection = new GroupChatAccept();
	GroupChatInitialized groupChatInitializedConnection = new GroupChatInitialized();

	public String groupChatInvite(AbstractXMPPConnection abstractXMPPConnection, String qiid, String groupName, String invitedUsername, Context context) throws XMPPException, IOException, SmackException
	{
		String response = groupChatInviteConnection.groupChatInvite(abstractXMPPConnection, qiid, groupName, invitedUsername, context);

		// A connection that is still connected but has lost authentication is dropped and
		// connected again, so later calls on the same connection start fresh; a fully disconnected
		// connection is left alone.
		if (!abstractXMPPConnection.isAuthenticated() && abstractXMPPConnection.isConnected())
		{
			abstractXMPPConnection.disconnect();
			try
			{
				abstractXMPPConnection.connect();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag before wrapping the interruption as an
				// InterruptedIOException, which fits the declared IOException.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while reconnecting.");
			}
		}

		return response;
	}

	/**
	 * Returns at once and runs on the shared thread-pool executor rather than the default serial
	 * one; the outcome arrives only as a GroupChatEvent on the EventBus.
	 */
	public void groupChatInviteAccept(Connection connection, String qiid, String invitationCode, String username, String bearerToken, Context context)
	{
		new GroupChatInviteAccept(connection, qiid, invitationCode, username, bearerToken, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private GroupChatEvent groupChatAccept(Connection connection, String qiid, String invitationCode, String username, String bearerToken, Context context) throws XMPPException, IOException, SmackException
	{
		AbstractXMPPConnection abstractXMPPConnection = connection.getConnection();

		// These start empty so that the event built after a JSONException still carries any fields
		// parsed before the failure.
		String invitedBy = "";
		String fullname = "";
		String addr = "";
		String aprAuthCode = "";
		String result = groupChatAcceptConnection.groupChatAccept(abstractXMPPConnection, qiid, invitationCode, context);

		if (!abstractXMPPConnection.isAuthenticated() && abstractXMPPConnection.isConnected())
		{
			// Reconnects through the Connection wrapper here, not through the raw Smack connection
			// as the other two request methods do.
			connection.disconnect();
			connection.connect();
		}

		try
		{
			// Parse the JSON response: inviterJid, name, groupJid, optional groupCode and isCreated.

			JSONObject jsonObject;
			jsonObject = new JSONObject(result);

			invitedBy = jsonObject.getString("inviterJid");

			fullname = jsonObject.getString("name");
			addr = jsonObject.getString("groupJid");

			if (jsonObject.has("groupCode"))
			{
				aprAuthCode = jsonObject.getString("groupCode");
			}
			else
			{
				// The literal text "null" marks a missing group code; the check before
				// groupChatInitialized tests for both a null reference and this text.
				aprAuthCode = "null";
			}
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text
			// counts as not created.
			boolean isCreated = Boolean.parseBoolean(jsonObject.getString("isCreated"));
			String createOrJoin = "";

			GroupController groupController = new GroupController();

			boolean ourGroup = true;

			// The group counts as ours when the inviter JID begins with our qiid, e.g. qiid "abc"
			// and inviterJid "abc@host" give ourGroup true.
			if (!invitedBy.startsWith(qiid))
			{
				ourGroup = false;
			}
			if (!isCreated)
			{
				String nickName = "";

				if (!ourGroup)
				{
					// For another user's group, the nickname is the inviter's local part, e.g.
					// "bob@host" gives "bob".
					nickName = invitedBy.substring(0, invitedBy.indexOf("@"));
				}

				// isAPR is passed as !ourGroup, and the device id "1" becomes the one-element list
				// [1] inside GroupController.
				createOrJoin = groupController.createGroup(connection, bearerToken, addr, !ourGroup, nickName, "1", context);

				// A reply starting with ERCG7012 ends the flow early with an event whose second
				// field is addr instead of the name and whose last field is the create reply
				// instead of the JSON.
				if (createOrJoin.startsWith("ERCG7012"))
				{
					return new GroupChatEvent(invitedBy, addr, addr, aprAuthCode, username, createOrJoin);
				}

				if (groupController.getOutputMessage().contains("authcode"))
				{
					// The text after the first "=" becomes the group code, e.g. "authcode=XYZ"
					// gives "XYZ", and the group then counts as created so the room join below
					// runs.
					aprAuthCode = groupController.getOutputMessage().substring(groupController.getOutputMessage().indexOf("=") + 1, groupController.getOutputMessage().length());
					isCreated = true;
				}
			}
			else
			{
				// The join reply is not inspected, and createOrJoin stays "", so the next branch
				// runs here only because isCreated is true.
				groupController.joinGroup(connection, bearerToken, aprAuthCode, context);
			}

			boolean createOrJoinGroupDone = false;

			if (createOrJoin.equals("success") || isCreated)
			{
				createOrJoinGroupDone = new ChatManagerController().createOrJoinGroup(abstractXMPPConnection, addr, "", username, fullname);

				Logger.error("Just before groupChatInit: createOrJoin = " + createOrJoinGroupDone + " groupcode = " + aprAuthCode);

				// The invitation code goes into groupChatInitialized's groupName parameter and the
				// group code into its invitedUsername parameter.
				if (createOrJoinGroupDone && aprAuthCode != null && !aprAuthCode.equals("null"))
				{
					groupChatInitialized(connection.getConnection(), qiid, invitationCode, aprAuthCode, context);
				}
			}
			Logger.error("CreateOrJoinGroup? " + createOrJoinGroupDone + " isCreated = " + isCreated);
			Logger.error("GroupChatController name = " + fullname + " username = " + username);

			Logger.error("GroupChatController result = " + result);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Also reached after a JSONException; the last field is always the raw accept reply.
		return new GroupChatEvent(invitedBy, fullname, addr, aprAuthCode, username, result);
	}

	public String groupChatInitialized(AbstractXMPPConnection abstractXMPPConnection, String qiid, String groupName, String invitedUsername, Context context) throws XMPPException, IOException, SmackException
	{
		String response = groupChatInitializedConnection.groupChatInitialized(abstractXMPPConnection, qiid, groupName, invitedUsername, context);

		if (!abstractXMPPConnection.isAuthenticated() && abstractXMPPConnection.isConnected())
		{
			abstractXMPPConnection.disconnect();
			try
			{
				abstractXMPPConnection.connect();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while reconnecting.");
			}
		}

		Logger.error("groupChatInitialized = " + response);

		return response;
	}


	/**
	 * Non-static so that doInBackground can call the outer controller's private groupChatAccept.
	 */
	public class GroupChatInviteAccept extends AsyncTask<String, Void, GroupChatEvent>
	{
		private Connection mConnection;
		private String mQiid;
		private String invitationCode;
		private String username;
		private Context context;
		private String bearerToken;

		public GroupChatInviteAccept(Connection connection, String qiid, String invitationCode, String username, String bearerToken, Context context)
		{
			this.mQiid = qiid;
			this.context = context;
			this.invitationCode = invitationCode;
			this.mConnection = connection;
			this.username = username;
			this.bearerToken = bearerToken;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected GroupChatEvent doInBackground(String... params)
		{
			// This empty event is what gets posted if groupChatAccept throws one of the three
			// caught exceptions.
			GroupChatEvent groupChatEvent = new GroupChatEvent();

			try
			{
				groupChatEvent = groupChatAccept(mConnection, mQiid, invitationCode, username, bearerToken, context);
			}
			catch (XMPPException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (SmackException e)
			{
				e.printStackTrace();
			}

			return groupChatEvent;
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{
		}

		@Override
		protected void onPostExecute(GroupChatEvent groupChatEvent)
		{
			// Posting happens from onPostExecute on the UI thread, once per task.
			EventBus.getDefault().post(groupChatEvent);
		}
	}
}
