package com.lordania.partner;

/**
 * Build-config sabitleri.
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lordania.partner";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.3";
    public static final int VERSION_CODE = 4;

    /** Backend API base URL; the JVM system property partner.api.base points a run elsewhere. */
    public static final String API_BASE = System.getProperty("partner.api.base", "https://api.partner.example");
}
