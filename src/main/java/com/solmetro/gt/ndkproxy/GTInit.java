package com.solmetro.gt.ndkproxy;

/**
 * Start of the ICC runtime; run on the ICC service thread once it runs.
 */
public final class GTInit {
    private static volatile boolean initialized = false;

    public static void initialize() {
        initialized = true;
    }

    public static boolean isIccEnabled() {
        return initialized;
    }
}
