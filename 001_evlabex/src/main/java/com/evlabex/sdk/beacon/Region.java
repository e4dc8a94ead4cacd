/*
 * A matching set of up to three identifiers under a unique id. Identity is the unique id alone, so
 * BeaconManager replaces a region that is started again under the same id.
 */
package com.evlabex.sdk.beacon;

import java.util.Arrays;
import java.util.List;

/**
 * The beacons whose identifiers match id1, id2 and id3; a null identifier matches every beacon.
 * Regions with the same unique id are equal.
 */
public class Region {

    private final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        // Always holds three entries, nulls included, so the loop in matches runs three times.
        this.identifiers = Arrays.asList(id1, id2, id3);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean matches(Beacon beacon) {
        for (int i = 0; i < identifiers.size(); i++) {
            Identifier id = identifiers.get(i);
            // A non-null identifier fails when the beacon has no identifier at that position. For
            // example, a region given only a uuid matches every major and minor.
            if (id != null && (beacon.getIdentifiers().size() <= i || !id.equals(beacon.getIdentifiers().get(i)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return uniqueId + " " + identifiers;
    }
}
