/*
 * Immutable description of one map, made of its id, pixel size and scale, read through getters and
 * printed by toString.
 */
package com.evlabex.loc.beacon.model;

/**
 * A map's size in pixels and its scale, the real width of one pixel.
 */
public class MapInfo {

    private long id;
    private int width;
    private int height;
    private float scale;

    public MapInfo(long id, int width, int height, float scale) {
        this.id = id;
        this.width = width;
        this.height = height;
        // A length in map pixels times scale gives the real length, so 400 pixels at scale 0.05 is
        // 20.
        this.scale = scale;
    }

    public long getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return "map: " + id + " width: " + width + " height: " + height + " scale: " + scale;
    }
}
