package com.quarelio.android.base.common;

/**
 * App-wide values: the base URL of the WebSocket protocol server (the keyword is appended to it) and whether the
 * keyboard may draw over other apps.
 */
public class Constants {

    public static String QI_URL = "wss://localhost:5281/qi/";

    public static boolean OVERLAY_ENABLED = false;
}
