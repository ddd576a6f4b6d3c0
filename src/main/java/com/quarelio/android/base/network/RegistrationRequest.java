/*
 * Runs a Registration task for an email and company id on the calling thread, using the device's
 * default locale. In both outcomes it reports through a RegisterEvent on the greenrobot EventBus.
 */
package com.quarelio.android.base.network;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.event.RegisterEvent;
import com.quarelio.android.base.model.core.Registration;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;

/**
 * RegistrationRequest delegates the request to the authentication service layer
 */

public class RegistrationRequest
{
	public static void performRegistration(String email, int companyId, Context context, String qiUrl, String authCode, boolean forceAuth)
	{
		FutureTask<String> future = null;
		String result = "";
		Registration task = new Registration(qiUrl, email, companyId, Locale.getDefault(), context);
		future = new FutureTask<String>(task);

		future.run();
		try
		{
			result = future.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
			// On failure the event has an empty result and auth code, the constant QI_URL instead
			// of qiUrl, and forceAuth set to false.
			EventBus.getDefault().post(new RegisterEvent(email, "", Constants.QI_URL, "", false));
			return;
		}
		// Any returned result is posted here, not only a success.
		EventBus.getDefault().post(new RegisterEvent(email, result, qiUrl, authCode, forceAuth));

		Logger.info("Registration success");
		return;
	}

}
