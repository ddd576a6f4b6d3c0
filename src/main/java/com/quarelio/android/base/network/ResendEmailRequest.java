/*
 * Runs a ResendPassword task for the email on the calling thread; the response is discarded and
 * nothing is posted, so callers learn nothing of the outcome beyond the log.
 */
package com.quarelio.android.base.network;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.core.ResendPassword;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * ResendEmailRequest service delegates the request to the authentication service layer
 */
public class ResendEmailRequest
{
	public static void performResendEmail(String email, Context context)
	{
		FutureTask<String> future = null;
		String resendResponse = "";
		ResendPassword task = new ResendPassword(email, Constants.QI_URL, context);
		future = new FutureTask<String>(task);

		future.run();
		try
		{
			resendResponse = future.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			// A failure is only printed, and the method returns without logging success.
			e.printStackTrace();
			return;
		}
		Logger.info("Resend Password success");
		return;
	}
}
