/*
 * Sends every level through one writer that picks the log tag and message. With no tag, the
 * source's simple class name is the tag. With a tag, that tag is used and the class name is put in
 * front of the message. It also formats network state and collections for log lines, masking each
 * collection item.
 */
package com.solmetro.launcher.utils;

import android.content.Context;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Collection;

/**
 * Logging of the launcher over android.util.Log; the tag names the calling class unless given.
 */
public class Logger {

    /**
     * This tag is used for a null source; init replaces it with the package name, and a null
     * context leaves it unchanged.
     */
    private static String appName = "LAUNCHER_LIB";

    public static void init(Context context) {
        if (context != null) appName = context.getPackageName();
    }

    private static String tagOf(Object source) {
        if (source == null) return appName;
        // A Class is used as it is, so static callers can pass Foo.class; any other object is
        // tagged by its runtime class.
        Class c = source instanceof Class ? (Class) source : source.getClass();
        return c.getSimpleName();
    }

    private static void write(int priority, Object source, String tag, String msg) {
        // For example, info(NetworkUtils.class, "LAUNCHER_LIB", "x") logs tag LAUNCHER_LIB with
        // message "NetworkUtils: x", while info(NetworkUtils.class, "x") logs tag NetworkUtils
        // with "x".
        Log.println(priority, tag != null ? tag : tagOf(source), tag != null ? tagOf(source) + ": " + msg : String.valueOf(msg));
    }

    public static void info(Object source, String msg) { write(Log.INFO, source, null, msg); }
    public static void info(Object source, String tag, String msg) { write(Log.INFO, source, tag, msg); }
    public static void debug(Object source, String msg) { write(Log.DEBUG, source, null, msg); }
    public static void debug(Object source, String tag, String msg) { write(Log.DEBUG, source, tag, msg); }
    public static void error(Object source, String msg) { write(Log.ERROR, source, null, msg); }
    public static void error(Object source, String tag, String msg) { write(Log.ERROR, source, tag, msg); }
    public static void warn(Object source, String msg) { write(Log.WARN, source, null, msg); }
    public static void warn(Object source, String tag, String msg) { write(Log.WARN, source, tag, msg); }
    public static void verbose(Object source, String msg) { write(Log.VERBOSE, source, null, msg); }
    public static void verbose(Object source, String tag, String msg) { write(Log.VERBOSE, source, tag, msg); }

    public static void logException(Object source, String tag, String msg, Throwable t) {
        write(Log.ERROR, source, tag, msg + "\n" + Log.getStackTraceString(t));
    }

    public static String describeNetwork(NetworkInfo info) {
        return info == null ? "no network" : info.getTypeName() + " " + info.getState();
    }

    public static String toLogString(Collection items) {
        if (items == null) return "null";
        StringBuilder sb = new StringBuilder("[");
        for (Object item : items) {
            // A length above 1 means something already follows the opening bracket, so the
            // separator goes before every later item.
            if (sb.length() > 1) sb.append(", ");
            sb.append(sanitize(String.valueOf(item)));
        }
        return sb.append("]").toString();
    }

    // Hides personal data (ids, addresses, messages) in logs, keeping their first letter
    public static String sanitize(String value) {
        // Null and one-character values come back unchanged. "abcde" becomes "a***(5)", and a null
        // item in toLogString becomes "n***(4)".
        if (value == null || value.length() < 2) return value;
        return value.charAt(0) + "***(" + value.length() + ")";
    }
}
