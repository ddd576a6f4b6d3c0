/*
 * AsyncTask shell for chat invites that only stores its qiid, password, context, Otto bus and XMPP
 * connection; doInBackground returns an empty string and every callback is empty, so executing it
 * has no effect.
 */
package com.quarelio.android.base.network;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.otto.Bus;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Async task for chat invitations; it currently performs no work
 */
public class ChatInviteRequest extends AsyncTask<String, Void, String>
{

	private String mQiid;
	private Context mContext;
	private String mPassword;
	private XMPPConnection mConnection;
	private Bus mBus;

	public ChatInviteRequest(String qiid, String password, Context context, Bus bus, XMPPConnection connection)
	{
		mQiid = qiid;
		mContext = context;
		mPassword = password;
		mConnection = connection;
		mBus = bus;
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected void onPostExecute(String response)
	{
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{

	}

	@Override
	protected String doInBackground(String... params)
	{

		// The empty result reaches onPostExecute, which ignores it.
		return "";
	}

}
