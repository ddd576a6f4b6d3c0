/*
 * Reads and writes four device fields as keys of one properties file, passing each call to
 * PropertyFile. Getters reload the file on every call and return an empty string when a key is
 * absent.
 */
package com.quarelio.android.base.xmpp.smack.properties;

public class DeviceInformationFile extends PropertyFile {
    private static final String OS_NAME = "osName";
    private static final String OS_VERSION = "osVersion";
    private static final String OS_ARCHITECTURE = "osArchitecture";
    private static final String DEVICE_NAME = "deviceName";

    public DeviceInformationFile(String propertyFilePath) {

        super(propertyFilePath);
    }

    public String getOsName() {
        return getProperty(OS_NAME);
    }

    /**
     * writeProperty reloads the whole file, sets this one key and stores every property back, so
     * the other keys are kept; its boolean result is not returned here.
     */
    public void writeOsName(String osName) {
        writeProperty(OS_NAME, osName);
    }

    public String getOsVersion() {
        return getProperty(OS_VERSION);
    }

    public void writeOsVersion(String osVersion) {
        writeProperty(OS_VERSION, osVersion);
    }

    public String getOsArchitecture() {
        return getProperty(OS_ARCHITECTURE);
    }

    public void writeOsArchitecture(String osArchitecture) {
        writeProperty(OS_ARCHITECTURE, osArchitecture);
    }

    public String getDeviceName() {
        return getProperty(DEVICE_NAME);
    }

    public void writeDeviceName(String deviceName) {
        writeProperty(DEVICE_NAME, deviceName);
    }

}
