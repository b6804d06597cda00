/*
 * Routes log messages from the app to one of two sinks, and also supplies helpers that shorten
 * file names, paths, e-mail addresses and maps before they are logged. Every public overload
 * builds a text (the tag plus ": ", or a class's simple name plus a space, followed by the
 * message) and passes it through a level-specific private method. That method replaces control
 * characters and hands the text to logToGD. On its first call logToGD decides once whether the app
 * is debuggable. A debuggable app writes to android.util.Log; otherwise the text goes by
 * reflection to GDLog.log. The shortening helpers act only when the app is not debuggable.
 */
package com.solmetro.gdsf.logging;

import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gdsf.Utils;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Log {

    /**
     * These four values are passed unchanged as the int level to GDLog.log; in debug mode they
     * select the android.util.Log priority, and any other value falls to verbose.
     */
    public static final int LOG_DETAIL = 16;
    public static final int LOG_ERROR = 12;
    public static final int LOG_INFO = 14;
    public static final int LOG_WARNING = 13;
    private static final boolean devDiag = false;
    private static Pattern mPathDelimiter = Pattern.compile("\\\\|/");
    /**
     * Appended to each message sent to GD logging, because replaceControlCharacters has already
     * turned any line breaks inside the message into '?'.
     */
    private static String mNewline = System.getProperty("line.separator");
    private static final String LOG_TAG = "GDSf1";
    /**
     * Stays null until the first logToGD call, then holds true (debuggable app, Android logging)
     * or false (GD logging) for the rest of the process.
     */
    private static Boolean useAndroidLogging = null;
    /**
     * Set only when the app is not debuggable; logToGD invokes it statically, so it is called with
     * a null target.
     */
    private static Method gdLogMethod = null;
    private static final String NULL_STRING = "null";

    public static boolean isDevTest() {
        return devDiag;
    }

    /**
     * Synchronized so that the one-time choice of sink and the reflective lookup happen once, even
     * when threads log concurrently.
     */
    private static synchronized void logToGD(int logLevel, String message) {
        try {
            if (useAndroidLogging == null) {
                // The app is debuggable when the FLAG_DEBUGGABLE bit is set in its ApplicationInfo
                // flags; this needs SalesforceSDKManager to already hold an application context.
                useAndroidLogging = ((SalesforceSDKManager.getInstance().getAppContext().getApplicationInfo().flags) & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                if (useAndroidLogging) {
                    // Shown only once, on the first logging call in a debuggable app.
                    Toast.makeText(SalesforceSDKManager.getInstance().getAppContext(), "Running in debug mode. GD logging disabled!!!", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // GDLog's logging method is looked up by reflection
                        gdLogMethod = GDLog.class.getDeclaredMethod("log", int.class, String.class);
                        if (gdLogMethod == null) {
                            Log.i(Log.class, "GDLog logging method not found, cannot use GD logging");
                            return;
                        }
                        // Needed so that invoke can call the method even if it is not public.
                        gdLogMethod.setAccessible(true);
                    } catch (Exception ex) {
                        // Log.i calls back into logToGD on the same thread; the monitor is
                        // reentrant, and useAndroidLogging is already false, so no second
                        // initialization runs.
                        Log.i(Log.class, "initialize: " + ex);
                    }
                }
            }
            // In debug mode every level is written under LOG_TAG; detail goes to debug priority.
            if (useAndroidLogging) {
                switch (logLevel) {
                    case LOG_INFO:
                        android.util.Log.i(LOG_TAG, message);
                        break;
                    case LOG_DETAIL:
                        android.util.Log.d(LOG_TAG, message);
                        break;
                    case LOG_WARNING:
                        android.util.Log.w(LOG_TAG, message);
                        break;
                    case LOG_ERROR:
                        android.util.Log.e(LOG_TAG, message);
                        break;
                    default:
                        android.util.Log.v(LOG_TAG, message);
                        break;
                }
            }
            else if (logLevel == LOG_ERROR || logLevel==LOG_INFO || logLevel==LOG_WARNING) {
                // Only error, warning and info levels are passed on to GD logging
                gdLogMethod.invoke(null, logLevel, LOG_TAG + " " + message + mNewline);
            }
        } catch (Exception e) {
            // logging failures are ignored
        }
    }

    /* 
     * Verbose, uses detailed log, only logs under devTest environment
     */
    public static void v(String tag, String message) {
        // Passes to d only while isDevTest returns true, and isDevTest returns the constant
        // devDiag.
        if (isDevTest()) {
            d(tag, message);
        }
    }

    /* 
     * Detailed log
     */
    public static void d(String tag, String message) {
        // Two-argument tag overloads join tag and message with ": ", e.g. ("Sync", "done") gives
        // "Sync: done".
        logDetail(tag + ": " + message);
    }

    /* 
     * Information log
     */
    public static void i(String tag, String message) {
        logInfo(tag + ": " + message);
    }

    /* 
     * Warning log
     */
    public static void w(String tag, String message) {
        logWarning(tag + ": " + message);
    }

    /*
     * Warning log
     */
    public static void w(String tag, Throwable t) {
        // Uses an empty message, so both entries begin with the tag followed directly by " " and
        // the exception text.
        w(tag, "", t);
    }

    /*
     * Error log
     */
    public static void e(String tag, String message) {
        logError(tag + ": " + message);
    }

    
    /* 
     * Detailed log
     */
    public static void v(String tag, String message, Throwable t) {
        d(tag, message, t);
    }
    /* 
     * Detailed log
     */
    public static void d(String tag, String message, Throwable t) {
        // Three-argument overloads join tag and message with no separator, e.g. ("Sync", "failed",
        // t) gives "Syncfailed <localized message>"; t must not be null.
        logDetail(tag + message + " " + t.getLocalizedMessage());
        StringWriter out = new StringWriter();
        // The stack trace is captured as text and logged as a second entry; its line breaks later
        // become '?'.
        t.printStackTrace(new PrintWriter(out));
        logDetail(tag + message + " Stack: " + out.toString());
    }

    /*
     * Information log
     */
    public static void i(String tag, String message, Throwable t) {
        logInfo(tag + message + " " + t.getLocalizedMessage());
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        logInfo(tag + message + " Stack: " + out.toString());
    }
    
    /* 
     * Warning log
     */
    public static void w(String tag, String message, Throwable t) {
        logWarning(tag + message + " " + t.getLocalizedMessage());
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        logWarning(tag + message + " Stack: " + out.toString());
    }

    /*
     * Error log
     */
    public static void e(String tag, String message, Throwable t) {
        logError(tag + message + " " + t.getLocalizedMessage());
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        logError(tag + message + " Stack: " + out.toString());
    }

    private static void logError(String message) {
        // Every message, whatever its level, goes through this replacement before it is logged.
        String newMessage = replaceControlCharacters(message);
        logToGD(LOG_ERROR, newMessage);
    }

    /*
     * Use it when we do not have host object
     */
    public static void e(Class hostClass, String message) {
        // A null class is logged under the prefix "null" instead of throwing.
        logError((hostClass == null ? NULL_STRING : hostClass.getSimpleName()) + " " + message);
    }

    /*
     * Logs the exception message followed by its stack trace
     */
    public static void e(Class hostClass, Throwable ex) {
        // Logs two error entries, the exception's localized message and then its stack trace, each
        // under the class's simple name.
        logError((hostClass == null ? NULL_STRING : hostClass.getSimpleName()) + " " + ex.getLocalizedMessage());
        StringWriter out = new StringWriter();
        ex.printStackTrace(new PrintWriter(out));
        logError((hostClass == null ? NULL_STRING : hostClass.getSimpleName()) + " Stack: " + out.toString());
    }
    public static void e(Object host, String message) {
        logError((host == null ? NULL_STRING : host.getClass().getSimpleName()) + " " + message);
    }
    public static void e(Object host, Throwable ex) {
        // Reduces to the Class overload, so a null host gives the "null" prefix.
        e(host == null ? null : host.getClass(), ex);
    }

    private static void logWarning(String message) {
        String newMessage = replaceControlCharacters(message);
        logToGD(LOG_WARNING, newMessage);
    }

    /*
     * Use it when we do not have host object
     */
    public static void w(Class hostClass, String message) {
        logWarning((hostClass == null ? NULL_STRING : hostClass.getSimpleName()) + " " + message);
    }

    public static void w(Object host, String message) {
        logWarning((host == null ? NULL_STRING : host.getClass().getSimpleName()) + " " + message);
    }

    private static void logInfo(String message) {
        String newMessage = replaceControlCharacters(message);
        logToGD(LOG_INFO, newMessage);
    }

    /*
     * Use it when we do not have host object
     */
    public static void i(Class hostClass, String message) {

        logInfo((hostClass == null ? NULL_STRING : hostClass.getSimpleName()) + " " + message);
    }

    public static void i(Object host, String message) {
        logInfo((host == null ? NULL_STRING : host.getClass().getSimpleName()) + " " + message);
    }

    private static void logDetail(String message) {
        String newMessage = replaceControlCharacters(message);
        logToGD(LOG_DETAIL, newMessage);
    }

    public static void d(Class hostClass, String message) {
        logDetail((hostClass == null ? NULL_STRING : hostClass.getSimpleName())+" "+ message);
    }

    public static void d(Object host, String message) {
        logDetail((host == null ? NULL_STRING : host.getClass().getSimpleName()) + " " + message);
    }
    
    /**
     * Keeps the first two characters of the base name, then "..", the base-name length and the
     * extension, e.g. "report.pdf" becomes "re..6.pdf" and "README" becomes "RE..6"; a base name
     * of two characters or fewer, such as "ab.txt", is returned unchanged.
     */
    public static String obfuscateFileName(String fileName) {
        int obfLength = 2;
        if (!Utils.isNullOrEmpty(fileName)) {
            // the flag is only read here: logToGD sets it together with the GD logging method
            Boolean androidLogging = useAndroidLogging;
            // The flag is computed here without storing it, so a call made before any logging
            // still sees the debuggable state.
            if (androidLogging == null) {
                androidLogging = ((SalesforceSDKManager.getInstance().getAppContext().getApplicationInfo().flags) & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
            if (!androidLogging) {
                // Removes the last ".ext" to get the base name; ".profile" leaves an empty base
                // name, which the length check passes over unchanged.
                String obfName = fileName.replaceFirst("[.][^.]+$", "");
                if (obfName.length() > obfLength) {
                    String extension = fileName.replaceFirst("^.+[.]", "");
                    // With no dot, the extension pattern does not match and returns the whole
                    // name, which is then treated as no extension.
                    if (extension.equals(fileName)) {
                        extension = "";
                    }
                    int length = obfName.length();
                    obfName = obfName.substring(0, obfLength) + ".." + Integer.toString(length);
                    if (extension.length() > 0) {
                        fileName = obfName + "." + extension;
                    } else {
                        fileName = obfName;
                    }
                }
            }
        }
        return fileName;
    }
    /**
     * Null becomes "<null>"; otherwise, when not debuggable, only the last five characters are
     * kept, e.g. "/data/files/abc.db" (18 characters) becomes "bc.db", and paths of five
     * characters or fewer stay whole.
     */
    public static String obfuscatePath(String path) {
        final int unobfLength = 5;
        if (path == null) {
            path = "<null>";
        } else {
            Boolean androidLogging = useAndroidLogging;
            if (androidLogging == null) {
                androidLogging = ((SalesforceSDKManager.getInstance().getAppContext().getApplicationInfo().flags) & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
            if (!androidLogging) {
                path = path.substring(path.length() - unobfLength > 0 ? path.length() - unobfLength : 0);
            }
        }
        return path;
    }
    /**
     * Builds a bracketed, comma-separated list of each file's shortened path; an empty list gives
     * "[]".
     */
    public static String obfuscateFileList(ArrayList<File> list) {
        if (list == null) {
            return "<null>";
        } else {
            String outputText = "[";
            int i = 0;
            for (File l : list) {
                if (i > 0) {
                    outputText += ", ";
                }
                outputText += obfuscatePath(l.toString());
                i++;
            }
            outputText += "]";
            return outputText;

        }
    }    
    /**
     * @param email
     *            email address to obfuscate
     * @return ********@domain.com
     */
    public static String obfuscateEmail(String email) {
        if (!email.contains("@")) {
            return "********";
        } else {
            String[] emailComponents = email.split("@");
            // split drops trailing empty parts, so "user@" gives one part and "a@b@c" gives three;
            // both return only the stars.
            if (emailComponents == null || emailComponents.length != 2) {
                return "********";
            }
            return String.format("********@%s", emailComponents[1]);
        }
    }

    private static String replaceControlCharacters(String message) {
        // \p{C} matches Unicode "other" characters (controls such as newline and tab, format,
        // private-use, surrogate and unassigned), each replaced by '?'.
        return message.replaceAll("\\p{C}", "?");
    }

    /**
     * Creates a shallow copy of the original map and obfuscates the value of userId.
     *
     * @param map should be flat - no nested maps, so they would not be exposed while printing
     * @return the obfuscated copy, or the given map if it is null or empty
     */
    public static Map<String, Object> obfuscateMap(Map<String, Object> map) {
        if (map == null || map.size() == 0) {
            return map;
        }
        // The copy keeps the source map's iteration order; only the "userId" value is replaced,
        // using its toString form.
        Map<String, Object> obfuscatedMap = new LinkedHashMap<String, Object>(map);
        if (obfuscatedMap.containsKey("userId")) {
            Object email = obfuscatedMap.get("userId");
            if (email != null) {
                obfuscatedMap.put("userId", Log.obfuscateEmail(email.toString()));
            }
        }
        return obfuscatedMap;
    }    

}
