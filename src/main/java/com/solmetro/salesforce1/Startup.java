/*
 * Initializes NotificationCenter once per process, guarded by a static flag.
 */
package com.solmetro.salesforce1;

import android.content.Context;
import android.util.Log;

import com.solmetro.gdsf.engine.NotificationCenter;

public class Startup {
   private static final String LOG_TAG = "GDR";
   private static boolean initialized = false;

   public static void initialize(Context ctx) {
      if (!initialized) {
         try {
            NotificationCenter.initialize(ctx);
            // The flag is set only on success, so after a failure a later initialize call tries
            // again.
            initialized = true;
         } catch (Exception e) {
            Log.e(LOG_TAG, "Start up failed.", e);
         }
      }
   }
}
