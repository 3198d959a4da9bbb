package com.talronex.tvlauncher;

public final class BuildConfig {
    public static final String API = "/public/api/v1";
    public static final String APPLICATION_ID = "com.talronex.tvlauncher";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String PLATFORM = "http://platform.example";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "1.1.4";
}
