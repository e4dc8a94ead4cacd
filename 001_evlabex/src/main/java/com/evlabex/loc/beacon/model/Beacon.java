/*
 * Holds a beacon's identifiers and its map position, which stays null until position is called;
 * position returns the beacon, so construction and placement can be chained.
 */
package com.evlabex.loc.beacon.model;

import android.graphics.PointF;

/**
 * A beacon placed on a map, at a position in the map's pixels.
 */
public class Beacon {

    private String uuid;
    private int major;
    private int minor;
    private PointF position;

    public Beacon(String uuid, int major, int minor) {
        this.uuid = uuid.toUpperCase();
        this.major = major;
        this.minor = minor;
    }

    public Beacon position(PointF position) {
        this.position = position;
        return this;
    }

    public PointF getPosition() {
        return position;
    }

    /**
     * The same form as SimpleBeacon.getId().
     */
    public String getId() {
        // For "ab12", 3 and 7 this gives "AB12_3_7", with the uuid upper-cased by the constructor.
        return uuid + "_" + major + "_" + minor;
    }
}
