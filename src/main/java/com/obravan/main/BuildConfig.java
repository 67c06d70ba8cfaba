package com.obravan.main;

/**
 * Build settings (Gradle would generate this class). The web addresses default to the stand-in
 * server on this machine; the system property "obravan.server" points them elsewhere.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.obravan.main";
    public static final String BUILD_TYPE = "debug";
    public static final boolean ENABLE_CRASHLYTICS = false;
    public static final boolean ENABLE_TRACKING = false;
    public static final String SERVER_URL = System.getProperty("obravan.server", "http://127.0.0.1:8089/");
}
