package com.solmetro.gd.ndkproxy;

import android.util.Log;

import com.solmetro.gd.runtime.GDRuntime;

/**
 * The GD library's log: lines go to the container log (which <code>GDFileSystem.uploadLogs</code> sends) and to logcat.
 */
public final class GDLog {

    /** Levels: 12 error, 13 warning, 14 info, 16 detail, 18 trace. */
    public static void log(int level, String message) {
        String text = message.endsWith("\n") ? message : message + "\n";
        GDRuntime.getInstance().log(level + " " + text);
        Log.println(level <= 12 ? Log.ERROR : level == 13 ? Log.WARN : level == 14 ? Log.INFO : Log.DEBUG, "GD", text);
    }

    private GDLog() {
    }
}
