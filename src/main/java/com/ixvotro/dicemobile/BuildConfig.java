package com.ixvotro.dicemobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.videoapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 166;
    public static final String VERSION_NAME = "3.13.0";
    public static final int DCE_USER_PREFERENCES_CLEANUP_VERSION = 0;
    public static final String CHROMECAST_ID = "CHROMECAST_APP_ID";
    public static final boolean DCE_ELVETO = true;
    public static final boolean FACEBOOK = true;
    public static final boolean FACEBOOK_LOGS = false;
}
