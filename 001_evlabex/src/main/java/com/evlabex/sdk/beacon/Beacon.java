/*
 * Immutable scan result whose identifiers come in layout order, so uuid, major and minor are the
 * first three. Equality and hashing use the identifiers only, so a newer sighting of the same
 * beacon replaces an older one as a set element or map key.
 */
package com.evlabex.sdk.beacon;

import java.util.List;

/**
 * A beacon seen in a scan: its identifiers (uuid, major, minor), signal strength and calibrated
 * power. Beacons with the same identifiers are equal.
 */
public class Beacon {

    /**
     * The path-loss exponent of free space.
     */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private final List<Identifier> identifiers;
    private final int rssi;
    private final int txPower;

    public Beacon(List<Identifier> identifiers, int rssi, int txPower) {
        this.identifiers = identifiers;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public Identifier getUuid() {
        // This getter and the next two throw IndexOutOfBoundsException when the list holds fewer
        // identifiers.
        return identifiers.get(0);
    }

    public Identifier getMajor() {
        return identifiers.get(1);
    }

    public Identifier getMinor() {
        return identifiers.get(2);
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The rssi expected at one metre.
     */
    public int getTxPower() {
        return txPower;
    }

    /**
     * Metres, by the log-distance path-loss model: rssi = txPower - 10 n log10(d).
     */
    public double getDistance() {
        // The division is done in double because the exponent is 2.0. With txPower -59 and rssi
        // -79 the power is 20 / 20 = 1, giving 10 metres, and an rssi equal to txPower gives 1
        // metre.
        return Math.pow(10, (txPower - rssi) / (10 * PATH_LOSS_EXPONENT));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Beacon && identifiers.equals(((Beacon) other).identifiers);
    }

    @Override
    public int hashCode() {
        return identifiers.hashCode();
    }

    @Override
    public String toString() {
        return identifiers + " rssi: " + rssi + " txPower: " + txPower;
    }
}
