package com.valnonix.slim;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valnonix.slim";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "imwe";
    public static final int VERSION_CODE = 726;
    public static final String VERSION_NAME = "1.0.0-2-g687b5cd-develop";
}
