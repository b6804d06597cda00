package com.solmetro.gd.ndkproxy;

import android.os.Build;

/** Facts about the device the container runs on. */
public final class GDDeviceInfo
{
  /** Whether the device is an emulator image. */
  public static boolean isSimulator()
  {
    return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
  }
}
