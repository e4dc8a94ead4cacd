/*
 * Holds one beacon reading, made of identifiers, tx power, RSSI, battery and a distance, and
 * derives two coarse distance forms in the constructor: a rounded-up integer and a banded model
 * distance. Sorting compares by the integer distance, and getId joins uuid, major and minor.
 */
package com.evlabex.sdk.model;

public class SimpleBeacon implements Comparable {

    private double rawDistance;
    protected String uuid;
    protected int major;
    protected int minor;
    protected int distance;
    protected float modelDistance;
    protected int txPower;
    protected int battery = -1;
    protected int rssi;

    public SimpleBeacon(String id, int major, int minor, double distance, int txPower, int rssi,int battery) {
        // The uuid is uppercased so ids compare uniformly, and a null id throws
        // NullPointerException here.
        this.uuid = id.toUpperCase();
        this.major = major;
        this.minor = minor;
        this.rawDistance = distance;
        this.distance = toIntDistance(distance);
        this.modelDistance = toModelDistance(distance);
        this.txPower = txPower;
        this.rssi = rssi;
        this.battery = battery;
    }

    public String getUuid() {
        return uuid;
    }

    public int getDistance(){
        return distance;
    }

    public float getDistanceF() {

        return (float)rawDistance;
    }

    public float getModelDistance() {
        return modelDistance;
    }

    public int getBattery() {
        return battery;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public String getId() {
        return uuid + "_" + major + "_" + minor;
    }

    /**
     * Truncates and adds one, so 2.3 gives 3 and 0 gives 1, while any negative distance gives 0.
     */
    private static int toIntDistance(double distance) {
        int intDistance = 1 + (int) distance;

        if (distance < 0)
            return 0;

        return intDistance;
    }

    /**
     * Maps distance into bands: under 2 gives 1, under 4 gives 3, under 7 gives 5.5, under 10
     * gives 8.5, under 15 gives 12.5, and anything larger gives 16; for example 5.0 gives 5.5.
     */
    private static float toModelDistance(double distance) {
        if (distance < 0)
            return 0;
        if (distance < 2)
            return 1;
        if (distance < 4)
            return 3;
        if (distance <7)
            return 5.5f;
        if (distance < 10)
            return 8.5f;
        if (distance < 15)
            return 12.5f;
        return 16;

    }

    @Override
    public int compareTo(Object another) {
        // Non-SimpleBeacon arguments throw ClassCastException, and readings of 1.2 and 1.9 compare
        // equal because both round to 2.
        return Integer.valueOf(distance).compareTo(((SimpleBeacon)another).distance);
    }

    @Override
    public String toString() {
        return "uuid: " + uuid + " major: " + getMajor() + " minor: " + getMinor() + " txPower: " + getTxPower() + " rssi: " + getRssi() + " distance: " + getDistanceF() + " model distance: " + getModelDistance();
    }
}
