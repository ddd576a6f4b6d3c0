/*
 * Runs a ResetPassword callable on the calling thread with the configured URL and either logs
 * success or rethrows any failure as a RuntimeException.
 */
package com.quarelio.android.base.network;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.model.core.ResetPassword;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ResetPasswordRequest {

    public static void performResetPassword(String email, String password, Context context){

        ResetPassword resetPassword = new ResetPassword(email, Constants.QI_URL, password, context);
        FutureTask<String> getFutureTaskResetPassword = new FutureTask<>(resetPassword);
        // run() executes the callable right here, synchronously, so the get() below never waits.
        // It only returns the result or rethrows the callable's own failure wrapped in
        // ExecutionException.
        getFutureTaskResetPassword.run();


        try {
            // The returned string is discarded. Only whether the call threw matters.
            getFutureTaskResetPassword.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag before rethrowing, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException("Reset Password failed", e);
        }

        Logger.info("Reset Password success");

    }

}
