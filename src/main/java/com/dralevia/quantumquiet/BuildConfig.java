package com.dralevia.quantumquiet;

/**
 * Compile-time constants injected by the Android Gradle Plugin.
 * Mirrors the standard `BuildConfig` AGP generates per module.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dralevia.quantumquiet";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.4.0";
}
