/*
 * Guesses whether the app runs on an Android emulator from the build fingerprint and hardware
 * name.
 */
package com.solmetro.gt.ndkproxy.util;

import android.os.Build;

public final class SimulatorDetector {

    public static boolean isSimulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }
}
