package com.quarelio.android.base.common;

import android.util.Log;

/**
 * The app's log: every message goes to the Android log under one tag.
 */
public class Logger {

    private static final String TAG = "Quarelio";

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
