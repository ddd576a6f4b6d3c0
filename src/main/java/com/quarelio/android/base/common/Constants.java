package com.quarelio.android.base.common;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;

/**
 * App-wide values: the base URL of the WebSocket protocol server (the keyword is appended to it) and whether the
 * keyboard may draw over other apps.
 */
public class Constants {

    /** Set by {@link #load} from the connection settings. */
    public static String QI_URL = "";

    public static boolean OVERLAY_ENABLED = false;

    /** Points QI_URL at the server that qiUrl names in the connection settings (assets/xmpp.properties). */
    public static void load(Context context) {
        QI_URL = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context).getQiUrl();
    }
}
