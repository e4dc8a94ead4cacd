/*
 * Default scan timings in milliseconds, used by BeaconManager.
 */
package com.evlabex.sdk.util;

public class Constants {
    public static final int DEFAULT_SCAN_PERIOD = 1100;
    /**
     * 0 means the next scan is posted with no delay once each scan ends.
     */
    public static final int DEFAULT_BETWEEN_SCAN_PERIOD = 0;
    /**
     * The wait between scans while no activity of the app is in the foreground.
     */
    public static final int DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 30000;
}
