/*
 * Abstract WebSocket endpoint that protocol requests extend; it keeps the server URI, email, id,
 * Android context and a result string that subclasses set through setProtocolResult. The
 * constructor builds the URI and a random eight-digit timestamp. On close, onClose checks the
 * stored result: one error code logs the user out and opens login at once, and another does the
 * same only after the user confirms a non-cancellable dialog.
 */
package com.quarelio.android.base.model.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.quarelio.android.base.R;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.SharedPreferencesManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.Session;

/**
  * This object generates the base Protocol Model. Every protocol object extends this abstract class
  */
public abstract class Protocol extends Endpoint implements Callable<String>
{

	public static final String SUCCESS_MESSAGE = "success";
	private String result;
	private String timestamp;
	protected String qiid;
	private URI uri;
	private Context context;
	private String email;
	private AlertDialog.Builder mAlertBuilder;

	/**
	  * Abstract constructor with general protocol attributes
	  *
	  * @param WebSocketUrl URL for web socket connection
	  * @param QIID
	  * @param endpoint
	  * @param Email User's email address
	  * @param context current activity context 
	  */
	public Protocol(String WebSocketUrl, String QIID, String endpoint, String Email, Context context)
	{

		try
		{
			// The endpoint is lowercased and appended with no separator, so base "X/" and endpoint
			// "Login" give "X/login"; the base URL must carry its own trailing slash.
			this.uri = new URI(WebSocketUrl + endpoint.toLowerCase());
		}
		catch (URISyntaxException e)
		{
			// On a malformed URL the error is only logged, uri stays null and construction
			// continues.
			Log.e("log", "Could not construct the URL to the server", e);
		}
		this.qiid = QIID;
		this.context = context;
		this.email = Email;
		this.timestamp = createTimestamp(8);
	}

	protected String getTimeStamp()
	{
		return timestamp;
	}

	/**
	  * Setting the result 
	  *
	  * @param result 
	  */
	protected void setProtocolResult(String result)
	{
		this.result = result;
	}

	/**
	  * Result Getter
	  *
	  * @return Protocol result
	  */
	public String getProtocolResult()
	{
		return result;
	}

	public URI getURI()
	{
		return uri;
	}

	/**
	 * Concatenates len random decimal digits, so len 8 gives a string like "05829137"; it is
	 * random rather than a clock reading, and leading zeros are kept.
	 */
	private String createTimestamp(int len)
	{
		Random r = new Random();
		String timestamp = "";
		for (int i = 0; i < len; i++)
		{
			timestamp += r.nextInt(10);
		}
		return timestamp;
	}

	/**
	  * Context Getter
	  *
	  * @return Activity context
	  */
	public Context getContext()
	{
		return context;
	}

	/**
	  * Email Getter
	  *
	  * @return Email
	  */
	public String getEmail()
	{
		return email;
	}

	@Override
	public void onClose(Session session, CloseReason closeReason)
	{
		super.onClose(session, closeReason);
		Logger.error("Protocol - onClose - " + getProtocolResult());
		// Compares the result the subclass stored, ignoring case; a null result matches neither
		// code, so the close is only logged.
		if ("ERVL7006".equalsIgnoreCase(getProtocolResult()))
		{
			mAlertBuilder = null;
			// Logs this email out through SharedPreferencesManager, opens login, then finishes the
			// context, which must be an Activity or the cast throws.
			SharedPreferencesManager.getSharedPreferences(context).logout(email);
			launchLogin(context);
			((Activity) context).finish();
		}
		else if ("ERVL7005".equalsIgnoreCase(getProtocolResult()))
		{
			// Because the dialog cannot be cancelled, the logout in the listener runs only when
			// the user presses OK.
			showErrorDialog(context.getString(R.string.error_logout_title), context.getString(R.string.error_logout_content), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mAlertBuilder = null;
					SharedPreferencesManager.getSharedPreferences(context).logout(email);
					launchLogin(context);
					((Activity) context).finish();
				}
			});
		}
	}

	private void launchLogin(Context ctx)
	{
		Intent intent = new Intent();
		// Implicit intent resolved by its action string, carrying extraShouldDisconnect set to
		// true.
		intent.setAction("com.quarelio.android.loginmodule.LOGIN");
		intent.putExtra("extraShouldDisconnect", true);
		ctx.startActivity(intent);

	}

	/* Used for show the error Dialogs of the system */
	private void showErrorDialog(final String title, final String content, final DialogInterface.OnClickListener listener)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// Runs inside runOnUiThread because Android dialogs must be built and shown on the
				// main thread; each call replaces the builder kept in mAlertBuilder.
				mAlertBuilder = new AlertDialog.Builder(context);
				if (title != null)
				{
					mAlertBuilder.setTitle(title);
				}

				mAlertBuilder.setPositiveButton(R.string.commons_ok, listener).setMessage(content).setCancelable(false);

				AlertDialog alert = mAlertBuilder.create();
				alert.show();
			}
		});
	}

}
