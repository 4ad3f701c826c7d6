package com.fenrovio.decomp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fenrovio.decomp.vr";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "vr";
    public static final int VERSION_CODE = 86;
    public static final String VERSION_NAME = "1.0.41-test73b";
    public static final int HALO_BUILD_NUMBER = 0;
    public static final int HALO_NETWORK_VERSION = 34;
    public static final int HALO_NETWORK_MINIMUM = 11;
    public static final int HALO_NETWORK_MAXIMUM = 34;
}
