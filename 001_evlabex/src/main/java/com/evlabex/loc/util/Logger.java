/*
 * Adds warn to the SDK's logging helpers, and warnings are written whether or not debug is
 * enabled.
 */
package com.evlabex.loc.util;

import android.util.Log;

import com.evlabex.sdk.util.LogUtil;

/**
 * The SDK's logger, so that the same debug switch governs both; adds warnings.
 */
public class Logger extends LogUtil {

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }
}
