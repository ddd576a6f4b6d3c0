package com.quarelio.android.base.network;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.core.Encryption;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Delegates the request to the encryption service layer
 */
public class EncryptionRequest
{
	/**
	 * Returns the protocol's result, "success" or an error code, or null when the task throws.
	 */
	public static String performEncryption(String email, String qiid, String guid, String uuid, String cryptoPart1, String cryptoPart2, String path, Context context)
	{

		FutureTask<String> future = null;
		Encryption task = new Encryption(Constants.QI_URL, qiid, path, guid, uuid, cryptoPart1, cryptoPart2, false, email, context);
		future = new FutureTask<String>(task);

		future.run();
		String cryptoUpdateMessage;
		try
		{
			cryptoUpdateMessage = future.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
			return null;
		}
		if ("success".equals(cryptoUpdateMessage))
		{
			Logger.info("Encryption success");
		}
		return cryptoUpdateMessage;
	}
}
