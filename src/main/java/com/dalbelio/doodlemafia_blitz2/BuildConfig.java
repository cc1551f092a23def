package com.dalbelio.doodlemafia_blitz2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dalbelio.doodlemafia_blitz2";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.17";
    public static final int VERSION_CODE = 1034017;
}
