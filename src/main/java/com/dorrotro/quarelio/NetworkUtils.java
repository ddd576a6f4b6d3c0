/*
 * Runs a callback once the first account's XMPP connection is connected and authenticated again.
 * doCallBackWhenNetworkRecovered creates a one-count latch and shares it between two new threads:
 * Worker polls the connection and counts the latch down, while Waiter blocks on the latch and then
 * calls the callback. Reconnecting toasts are posted to the UI thread through the given activity.
 */
package com.dorrotro.quarelio;

import android.app.Activity;
import android.widget.Toast;

import com.quarelio.android.base.EventCallback;
import com.quarelio.android.base.R;
import com.quarelio.android.base.common.Logger;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class NetworkUtils {

    /**
     * Counts the latch down once the first account's connection is both connected and
     * authenticated. With no accounts it shows the popup and counts down at once, so the waiter
     * is released.
     */
    public static class Worker implements Runnable {
        CountDownLatch latch = null;
        Activity activity = null;

        public Worker(CountDownLatch latch, Activity activity) {
            this.latch = latch;
            this.activity = activity;
        }

        @Override
        public void run() {

            Collection<AccountJid> allAccounts = AccountManager.getInstance()
                    .getAllAccounts();
            if (allAccounts == null || allAccounts.size() == 0) {
                //No accounts added
                NetworkUtils.showErrorPopup(this.activity);
                this.latch.countDown();
                return;
            } else {
                // Only the first element of the account collection is watched, and the connection
                // is fetched again on each pass so that a replaced connection object is seen.
                AccountJid jid = (AccountJid) allAccounts.toArray()[0];
                XMPPTCPConnection connection = AccountManager.getInstance()
                        .getAccount(jid).getConnection();

                // i counts the remaining one-second polls. The toast shows only on the first pass,
                // when i is 60. After 60 sleeps the count reaches zero and a timeout is logged,
                // but the loop keeps polling until both checks pass, and i then goes below zero.
                int i = 60;
                while ( !connection.isConnected()
                        || !connection.isAuthenticated()) {
                    try {

                        if (i == 60)
                            NetworkUtils.showErrorPopup(this.activity);
                        Thread.sleep(1000);
                        if (--i == 0) throw new InterruptedException();
                        connection = AccountManager.getInstance()
                                .getAccount(jid).getConnection();

                    } catch (InterruptedException e) {
                        // This is also reached if the sleep itself is interrupted, and the loop
                        // then goes on.
                        Logger.error("ChatFragment Timeout2 60 sec");
                    }
                }
                this.latch.countDown();
                Logger.error("ChatFragment Latch Released");
            }
        }

    }

    public static class Waiter implements Runnable {
        CountDownLatch latch = null;
        EventCallback callback = null;

        public Waiter(CountDownLatch latch, EventCallback callback) {
            this.latch = latch;
            this.callback = callback;
        }

        public void run() {
            try {
                // Blocks until Worker counts down. If interrupted, the interrupt flag is restored
                // and the callback still runs.
                this.latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logger.error("ChatFragment Latch Interrupted");
            }
            Logger.error("ChatFragment Latch Unblocked");
            this.callback.callbackCall();
        }
    }

    private static void showErrorPopup(final Activity activity) {
        // The toast has to be shown on the UI thread, while its callers here run on worker
        // threads.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, R.string.reconnecting,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void doCallBackWhenNetworkRecovered(EventCallback callback,
            Activity activity) {
        CountDownLatch latch = new CountDownLatch(1);

        Waiter waiter = new Waiter(latch, callback);

        Worker worker = new Worker(latch, activity);

        // The start order doesn't matter, because await returns at once on a latch that has
        // already been counted down.
        new Thread(waiter).start();

        new Thread(worker).start();

    }

}
