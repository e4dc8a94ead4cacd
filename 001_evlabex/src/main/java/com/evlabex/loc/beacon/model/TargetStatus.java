/*
 * Immutable pair of a map id and a pixel position on that map, with getters only; the position
 * object is kept as given.
 */
package com.evlabex.loc.beacon.model;

import android.graphics.PointF;

/**
 * The target's position on a map, in the map's pixels.
 */
public class TargetStatus {

    private long mapId;
    private PointF position;

    public TargetStatus(long mapId, PointF position) {
        this.mapId = mapId;
        this.position = position;
    }

    public long getMapId() {
        return mapId;
    }

    public PointF getPosition() {
        return position;
    }
}
