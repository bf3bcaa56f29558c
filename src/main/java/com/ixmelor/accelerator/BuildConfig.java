package com.ixmelor.accelerator;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixmelor.accelerator";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "armv7";
    public static final int VERSION_CODE = 103132;
    public static final String VERSION_NAME = "1.3.13";
}
