package com.raldelia.diceyatzy;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.raldelia.diceyatzy";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.19811";
    public static final int VERSION_CODE = 1019811;
}
