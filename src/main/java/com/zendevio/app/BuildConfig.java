package com.zendevio.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "nl.seldabex.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mep";
    public static final int VERSION_CODE = 183;
    public static final String VERSION_NAME = "2.183";
}
