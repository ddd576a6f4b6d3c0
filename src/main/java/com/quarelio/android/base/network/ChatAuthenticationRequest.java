/*
 * Authenticates a user over an XMPP connection off the main thread. doInBackground reads the guid
 * from the crypto directory and calls AuthenticationController.authenticate. onPostExecute then
 * runs on the main thread and either disconnects or posts a LoginEvent with the response to the
 * greenrobot EventBus.
 */
package com.quarelio.android.base.network;

import android.content.Context;
import android.os.AsyncTask;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.event.LoginEvent;
import com.quarelio.android.base.xmpp.smack.controllers.AuthenticationController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * Asynchronous Task to autenticate user
 */
public class ChatAuthenticationRequest extends AsyncTask<String, Void, String>
{
	private String mEmail;
	private Context mContext;
	private String mPassword;
	private Connection mConnection;
	private String mUsername;
	private String mDeeplink;

	public ChatAuthenticationRequest(String username, String email, String password, Context context, Connection connection, String deeplink)
	{
		mEmail = email;
		mContext = context;
		mPassword = password;
		mConnection = connection;
		mUsername = username;
		mDeeplink = deeplink;
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected void onPostExecute(String response)
	{
		Logger.error("##### ChatAuthentication result" + response);
		// A null response or the not-authorized SASL message (case ignored) drops the connection;
		// any other string, including a caught exception's message from doInBackground, is posted
		// as a login response.
		if (response == null || (response != null && response.equalsIgnoreCase("SASLError using QUARELIO: not-authorized-null")))
		{
			if (mConnection != null && mConnection.getConnection() != null)
			{
				mConnection.getConnection().disconnect();
			}
		}
		else
		{
			EventBus.getDefault().post(new LoginEvent(mUsername, mEmail, response, mPassword, Constants.QI_URL, mConnection));
		}

	}

	@Override
	protected void onProgressUpdate(Void... values)
	{

	}

	@Override
	protected String doInBackground(String... params)
	{
		SystemProperties properties = new SystemProperties();
		Logger.error("****** ChatAuthentication Start " + mEmail);
		// The guid is read on the background thread before authenticating, from the path
		// SystemProperties gives for this context.
		String guid = CryptoFile.getGuid(properties.getCryptoDirPath(mContext));
		try
		{
			String res = AuthenticationController.authenticate(mEmail, mPassword, mUsername, "", guid, mConnection, mContext);
			return res;
		}
		catch (IOException | XMPPException | SmackException e)
		{
			// On failure this disconnects first, then returns the exception text so that
			// onPostExecute still receives a string.
			if (mConnection != null && mConnection.getConnection() != null)
			{
				mConnection.getConnection().disconnect();
			}

			e.printStackTrace();
			return e.getMessage();
		}
	}
}
