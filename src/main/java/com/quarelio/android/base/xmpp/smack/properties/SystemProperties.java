/*
 * Gives the asset names for the XMPP and device property files and resolves them, or the
 * application directory, through FileUtil and StringIntUtils with the given Android Context.
 */
package com.quarelio.android.base.xmpp.smack.properties;

import android.content.Context;

import com.quarelio.android.base.common.utils.FileUtil;
import com.quarelio.android.base.common.utils.StringIntUtils;

public class SystemProperties {

    public static String QUARELIO_PROPERTIES = "xmpp.properties";
    public static String DEVICE_INFORMATION_FILENAME = "device.properties";
    /**
     * Lower-cased os.name system property, read once when the class loads.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    public String getQuareLioSecureMessengerPropertyFilePath(Context context) {
        return FileUtil.loadJSONFromAsset(context, QUARELIO_PROPERTIES);
    }

    public String getDevicePropertyFilePath(Context context) {
        return FileUtil.loadJSONFromAsset(context, DEVICE_INFORMATION_FILENAME);
    }

    public String getCryptoDirPath(Context context) {
        return StringIntUtils.getApplicationPath(context);
    }
}
