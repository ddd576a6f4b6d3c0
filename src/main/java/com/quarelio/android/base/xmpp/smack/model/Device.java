/*
 * Process-wide singleton that reports the Android OS release and device model and remembers them
 * per user in shared preferences. cacheDeviceInformation saves the current model and release under
 * keys built from the User email. hasDeviceInformationChanged compares current values with those
 * saved keys, so both must run while the same User email is set. getDeviceInformation maps an enum
 * choice to one of the private getters.
 */
package com.quarelio.android.base.xmpp.smack.model;

import android.content.Context;
import android.os.Build;

import com.quarelio.android.base.common.utils.SharedPreferencesManager;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.properties.SystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.logging.Logger;

public class Device {
    static final Logger logger = Logger.getLogger(Device.class.getSimpleName());
    private static Device deviceInstance;
    private String uuid;

    /**
     * The context is not kept; construction only creates a SystemProperties object and discards
     * it.
     */
    private Device(Context context) {
        new SystemProperties();
    }

    /**
     * Creates the instance on the first call and returns it thereafter, so the context passed on
     * later calls is ignored.
     */
    public static Device getInstance(Context context) {
        if (deviceInstance == null) {
            deviceInstance = new Device(context);
        }
        return deviceInstance;
    }

    public enum DeviceInformation {
        OS_NAME,
        OS_VERSION,
        OS_ARCHITECTURE,
        DEVICE_NAME,
        MANUFACTURER_NAME
    }


    /**
     * Only OS_NAME, OS_VERSION and DEVICE_NAME are mapped; OS_ARCHITECTURE and MANUFACTURER_NAME
     * match no case and return null.
     */
    public String getDeviceInformation(DeviceInformation chosenInfo) {
        String requestedInfo = null;
        switch (chosenInfo) {
            case OS_NAME:
                requestedInfo = getOsName();
                break;
            case OS_VERSION:
                requestedInfo = getOsVersion();
                break;
            case DEVICE_NAME:
                requestedInfo = getDeviceName();
                break;
        }
        return requestedInfo;
    }

    /**
     * currentOSName holds the OS release, not the os.name property, which matches what
     * cacheDeviceInformation stores under deviceOS. Returns true if either the release or the
     * model differs from the cached value, e.g. a cached release 12 against a current 13 gives
     * true.
     */
    public boolean hasDeviceInformationChanged(Context context) {
        String currentOSName = getOsVersion();
        String currentDeviceName = getDeviceName();
        String currentUUID = User.getInstance().getEmail();
        String cachedDName = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(currentUUID + "deviceName");
        String cachedDOS = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(currentUUID + "deviceOS");
        logger.info("Reading properties complete");
        return !(currentOSName.equals(cachedDOS) && currentDeviceName.equals(cachedDName));
    }

    /**
     * Stores the release under deviceOS and the model under deviceName; the os.name value read
     * here is not saved.
     */
    public void cacheDeviceInformation(Context context) {
        String currentOSName = getOsName();
        String currentOSVersion = getOsVersion();
        String deviceName = getDeviceName();
        String currentUUID = User.getInstance().getEmail();
        SharedPreferencesManager.getSharedPreferences(context).saveStringValue(currentUUID + "deviceName", deviceName);
        SharedPreferencesManager.getSharedPreferences(context).saveStringValue(currentUUID + "deviceOS", currentOSVersion);
    }

    private String getOsName() {
        return System.getProperty("os.name");
    }

    private String getOsVersion() {
        // String.valueOf turns a null release into the text "null" rather than returning null.
        return String.valueOf(Build.VERSION.RELEASE);
    }

    private String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * The \\A delimiter makes next() return all of the process's standard output as one token.
     * Empty output gives an empty string, and one trailing newline is cut off.
     */
    private String executeCommand(String command) throws IOException {
        Process process = Runtime.getRuntime().exec(command);
        try (InputStream inputStream = process.getInputStream()) {
            Scanner s = new Scanner(inputStream);
            s.useDelimiter("\\A");
            String output = s.hasNext() ? s.next() : "";
            s.close();
            if (output.endsWith("\n"))
                output = output.substring(0, output.length() - 1);
            return output;
        }
    }
}
