/*
 * Runs a CryptoUpdate task on the calling thread and posts a CryptoUpdateMessage to the Otto bus,
 * which must not be null.
 */
package com.quarelio.android.base.network;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.core.CryptoUpdate;
import com.quarelio.android.base.model.messages.CryptoUpdateMessage;
import com.squareup.otto.Bus;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Delegates the request to the crytpo update service layer
 */
public class CryptoUpdateRequest
{
	public static void performCryptoUpdate(String email, String qiid, String uuid, String guid, String cryptoPart, Context context, Bus bus)
	{
		FutureTask<String> future = null;
		String cryptoUpdateMessage = "";
		CryptoUpdate task = new CryptoUpdate(Constants.QI_URL, qiid, guid, uuid, cryptoPart, email, context);
		future = new FutureTask<String>(task);

		future.run();
		try
		{
			cryptoUpdateMessage = future.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();

		}
		// The comparison ignores case; if the task fails, the message stays "" and falls through
		// to the else branch.
		if ("success".equalsIgnoreCase(cryptoUpdateMessage))
		{
			// The email is stamped on the task's result message before it is posted.
			task.getResultMessage().setEmail(email);
			bus.post(task.getResultMessage());
		}

		else
		{
			// An empty CryptoUpdateMessage is posted for any reply other than success.
			bus.post(new CryptoUpdateMessage());
		}

		Logger.info("Crypto Update success");

		return;
	}
}
