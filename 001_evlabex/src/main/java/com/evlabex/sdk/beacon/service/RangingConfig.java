/*
 * A global expiration time for beacons, shared by every service and read at each scan end, so a
 * change applies from the next one.
 */
package com.evlabex.sdk.beacon.service;

/**
 * A beacon stays in the ranging results until it has gone unseen for the expiration time.
 */
public class RangingConfig {

    private static long expirationMillis = 10000L;

    public static void setExpirationMillis(long millis) {
        expirationMillis = millis;
    }

    public static long getExpirationMillis() {
        return expirationMillis;
    }
}
