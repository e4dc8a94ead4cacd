/*
 * Looks up a beacon's model id in a properties table that is loaded from the classpath on first
 * use and then kept for the life of the class.
 */
package com.evlabex.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Maps a beacon id (SimpleBeacon.getId()) to the id of the model it is placed on, from the
 * models.properties table beside this class.
 */
public class ModelLookup {

    private static Properties models;

    /**
     * Returns the model id, or -1 when the beacon has none.
     */
    public static long getModelId(String beaconId) {
        String value = table().getProperty(beaconId);
        // Keys must match exactly, case included, and a value that is not a whole number throws
        // NumberFormatException.
        return value == null ? -1 : Long.parseLong(value.trim());
    }

    private static synchronized Properties table() {
        if (models == null) {
            models = new Properties();
            try {
                InputStream in = ModelLookup.class.getResourceAsStream("models.properties");
                try {
                    models.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // After a read error the table is kept as loaded so far and is never read again.
                LogUtil.error("ModelLookup", e.toString());
            }
        }
        return models;
    }
}
