package com.quarelio.android.securechat;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quarelio.android.securemessenger";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "regular";
    public static final int VERSION_CODE = 336;
    public static final String VERSION_NAME = "1.1.4";
    public static final String CONFIG_FILE = "config.json";
    public static final String HOCKEY = "YOUR_HOCKEYAPP_APP_ID";
}
