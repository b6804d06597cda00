package com.solmetro.gt.ndkproxy.util;

import android.util.Log;

/**
 * Writes log messages through the native logger.
 */
public final class GTLog {

    /**
     * Writes a message to the log at the given level.
     *
     * @param level
     *            int containing the level for that log
     * @param message
     *            String containing the information to be written in the log
     */
    public static final void write(final int level, final String message) {
        // Any failure while logging is swallowed, so a call to write never throws.
        try {
            log(level, message);
        } catch (Throwable t) {

        }
    }

    /**
     * Writes a message to the log, prefixed with its family.
     * <ul>
     * <li>If the family is null only the message is written</li>
     * </ul>
     * The log entry will contain the following string structure: ''family
     * message''
     *
     * @param level
     *            of the log
     * @param family
     *            of the log
     * @param message
     *            containing logging information
     */
    public static final void write(final int level, final String family, final String message) {
        try {
            if (family != null) {
                // Family and message are joined with a single space, for example "RequestSendTask
                // run() ACT_RESP".
                log(level, family + " " + message);
            } else {
                log(level, message);
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Writes the message to the native log.
     *
     * @param valueLevel
     *            int containing the level for that log
     * @param message
     *            containing the information to be written in the log
     */
    public static void log(int valueLevel, String message) {
        // Level 12 maps to ERROR, 13 to WARN and 14 to INFO. Every other level, including the 16
        // used throughout, logs as DEBUG under tag "GT".
        Log.println(valueLevel == 12 ? Log.ERROR : valueLevel == 13 ? Log.WARN : valueLevel == 14 ? Log.INFO : Log.DEBUG, "GT", message);
    }

    /**
     * This overload goes through write, so unlike the two-argument log it never throws.
     */
    public static void log(final int level, final String family, final String message) {
        write(level, family, message);
    }

}
