/*
 * Sends one analytics event by running an Analytics task and logs the outcome; the task's returned
 * string is discarded.
 */
package com.quarelio.android.base.network;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.core.Analytics;
import com.squareup.otto.Bus;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * AnalyticsRequest service delegates the request to the analytics service layer
 */
public class AnalyticsRequest
{
	public void Analytics(String password, String Email, String category, String action, String label, String value, Context context, Bus bus)
	{
		FutureTask<String> future = null;
		Analytics task = new Analytics(Constants.QI_URL, password, Email, category, action, label, value, context);
		future = new FutureTask<String>(task);

		// run() executes the task on the calling thread, so get() returns at once and this method
		// blocks for the whole request; a task exception arrives as ExecutionException.
		future.run();
		try
		{
			String analytics = future.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
			return;
		}
		Logger.info("Analytics success");
		return;
	}
}
