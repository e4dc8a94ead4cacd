/*
 * Static logging helpers over android.util.Log with a global debug switch; subclasses such as
 * Logger reuse format.
 */
package com.evlabex.sdk.util;

import android.util.Log;

/**
 * Debug messages are written only while debug is enabled; errors always are.
 */
public class LogUtil {

    /**
     * Static, so one switch governs every caller in the process.
     */
    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debug(String tag, String format, Object... args) {
        if (debugEnabled) {
            Log.d(tag, format(format, args));
        }
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Formats only when arguments are given, so a message built by concatenation may hold a %.
     */
    protected static String format(String format, Object... args) {
        // With no arguments, "100% done" is logged as it is; with arguments, the text goes through
        // String.format.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
