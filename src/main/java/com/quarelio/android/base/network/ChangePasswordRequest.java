/*
 * Changes a password synchronously: both passwords are hashed to hex SHA-1 with
 * SHA1.hash_output_b16, a ChangePassword task runs on the calling thread, and when a bus is given
 * the outcome is posted to the Otto bus as a ChangePasswordEvent.
 */
package com.quarelio.android.base.network;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.event.ChangePasswordEvent;
import com.quarelio.android.base.model.core.ChangePassword;
import com.quarelio.android.base.model.protocol.SHA1;
import com.squareup.otto.Bus;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import junit.framework.Assert;

/**
 * ChangePasswordRequest service delegates the request to the authentication service layer
 */

public class ChangePasswordRequest
{
	public static void performChangePassword(String password, String email, String newpassword, String authCode, String guid, String uuid, String host, String expo, String username, Context context,
			Bus bus)
	{
		// An empty expected response turns off the assertion at the end.
		ChangePasswordRequest.performChangePassword(password, email, newpassword, authCode, guid, uuid, host, expo, username, context, bus, "");
	}

	public static void performChangePassword(String password, String email, String newpassword, String authCode, String guid, String uuid, String host, String expo, String username, Context context,
			Bus bus, String inRes)
	{
		String oldPasswordHash = null;
		String newPasswordHash = null;
		try
		{
			oldPasswordHash = SHA1.hash_output_b16(password);
			newPasswordHash = SHA1.hash_output_b16(newpassword);
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			e.printStackTrace();
			if (bus != null)
			{
				// Hashing failed, so no hash is known and the event carries null in its place.
				bus.post(new ChangePasswordEvent(false, null, username, null,null,null));
			}
			return;
		}
		ChangePassword task = new ChangePassword(Constants.QI_URL, oldPasswordHash, newPasswordHash, expo, authCode, guid, uuid, host, email, username, context);
		FutureTask<String> future = new FutureTask<String>(task);
		future.run();
		String response = null;
		try
		{
			response = future.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
			if (bus != null)
			{
				// The request failed, but the event still carries the new hash.
				bus.post(new ChangePasswordEvent(false, newPasswordHash, username, null,null,null));
			}
			return;
		}
		if (bus != null)
		{
			// Success requires an exact, case-sensitive "success"; the expo and key parts are read
			// from the task after it has run.
			bus.post(new ChangePasswordEvent("success".equals(response), newPasswordHash, username, task.getExpo(),task.getKPart1(), task.getKPart3()));
		}

		if (inRes.length() > 0)
		{
			// Runs after the event has been posted; a mismatch throws junit's AssertionFailedError
			// to the caller.
			Assert.assertEquals(inRes, response);
		}
		Logger.info("Change Password success");
		return;
	}
}
