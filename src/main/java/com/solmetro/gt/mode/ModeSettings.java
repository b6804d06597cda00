package com.solmetro.gt.mode;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The ICC mode of this application: "1" through receiving activities, "2" through the GD ICC service, as the
 * application's GD_ICC_MODE meta-data says.
 */
public final class ModeSettings {

    public static String getMode(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("GD_ICC_MODE") != null) {
                return String.valueOf(info.metaData.get("GD_ICC_MODE"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data
        }
        return "1";
    }
}
