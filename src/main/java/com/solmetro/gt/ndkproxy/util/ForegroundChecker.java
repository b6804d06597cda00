/*
 * Tells whether this app's process is in the foreground by scanning the activity manager's running
 * processes for this one and reading its importance; no list, or no match, gives false.
 */
package com.solmetro.gt.ndkproxy.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public final class ForegroundChecker {

    /** @return whether this application's process is in the foreground */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // A process counts as this one if its pid matches or its name equals the package
                // name, and the first such entry decides the answer.
                if (info.pid == Process.myPid() || context.getPackageName().equals(info.processName)) {
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
