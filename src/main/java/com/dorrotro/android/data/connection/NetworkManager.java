/*
 * Reports whether the active network is connected, asking the system connectivity service through
 * the application's context.
 */
package com.dorrotro.android.data.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrotro.android.data.Application;

/**
 * Tells whether the device has a network to connect over.
 */
public class NetworkManager {

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
