package com.ai.osmos;

/**
 * Build constants of the library, as the Android build would generate them for a release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
