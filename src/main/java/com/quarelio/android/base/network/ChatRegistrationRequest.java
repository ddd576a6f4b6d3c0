/*
 * Registers a device for an email over XMPP off the main thread and reports the result as a
 * RegisterEvent on the greenrobot EventBus. doInBackground first calls
 * StringIntUtils.shouldResendInfo, then looks up the stored device UID and calls
 * RegistrationController.register. onPostExecute turns a success reply into a new-user flag.
 */
package com.quarelio.android.base.network;

import android.content.Context;
import android.os.AsyncTask;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.base.event.RegisterEvent;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.controllers.RegistrationController;
import com.quarelio.android.base.xmpp.smack.model.Connection;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * Async task to do registration
 */
public class ChatRegistrationRequest extends AsyncTask<String, Void, String>
{

	private String mEmail;
	private Context mContext;
	private String mAuthCode;
	private Connection mConnection;
	private boolean mForceAuth;

	public ChatRegistrationRequest(String email, String authCode, Context context, Connection connection, boolean forceAuth)
	{
		mEmail = email;
		mContext = context;
		mAuthCode = authCode;
		mConnection = connection;
		mForceAuth = forceAuth;
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected void onPostExecute(String response)
	{
		Logger.error("Reg result = " + response);
		// A case-insensitive "Registration Success" becomes "1" for a new user and "0" otherwise;
		// any other response, whether null or an exception message, is posted unchanged.
		if ("Registration Success".equalsIgnoreCase(response))
		{
			if (User.getInstance().getNewUser())
			{
				response = "1";
			}
			else
			{
				response = "0";
			}
		}
		EventBus.getDefault().post(new RegisterEvent(mEmail, response, Constants.QI_URL, mAuthCode, mForceAuth));
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{

	}

	@Override
	protected String doInBackground(String... params)
	{

		StringIntUtils.shouldResendInfo(mEmail, mContext);
		// The preference key is the email followed by "deviceUID", so "user" gives
		// "userdeviceUID".
		String deviceUid = SharedPreferencesManager.getSharedPreferences(mContext).restoreStringValue(mEmail + "deviceUID");
		Logger.error("Registration email: " + mEmail + " deviceUuId: " + deviceUid);
		try
		{
			return RegistrationController.register(mEmail, deviceUid, mConnection, mContext, mAuthCode);
		}
		catch (IOException | XMPPException | SmackException e)
		{
			e.printStackTrace();
			// Returns the exception's message instead of throwing, so a RegisterEvent is still
			// posted.
			return e.getMessage();
		}

	}

}
