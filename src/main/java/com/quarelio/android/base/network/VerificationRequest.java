/*
 * Runs a Verification callable on the calling thread and reports the outcome only through the
 * default EventBus. On success it posts the callable's final result, stamped with the given email
 * and password. If the call throws or yields no result, it posts an empty VerificationMessage
 * instead.
 */
package com.quarelio.android.base.network;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.model.core.Verification;
import com.quarelio.android.base.xmpp.protocolmessages.VerificationMessage;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;

public class VerificationRequest {

    public static void performVerification(String email, String password, Context context){
        Verification verification = new Verification(Constants.QI_URL, email, password, context);
        FutureTask<String> getFutureTaskVerification = new FutureTask<>(verification);
        // run() executes synchronously, so get() returns at once with the result or the wrapped
        // failure.
        getFutureTaskVerification.run();

        try {
            getFutureTaskVerification.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new VerificationMessage());
            // Returning here keeps each call to exactly one posted event.
            return;
        }

        // The final result is read after the task has finished. A null result is reported the same
        // way as a thrown failure.
        if (verification.getFinalResult() != null) {
            verification.getFinalResult().setEmail(email);
            verification.getFinalResult().setPasswordHash(password);
            EventBus.getDefault().post(verification.getFinalResult());
        } else
            EventBus.getDefault().post(new VerificationMessage());
    }

}
