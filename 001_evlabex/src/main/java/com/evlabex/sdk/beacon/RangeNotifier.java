/*
 * Callback interface that the service calls once per ranged region in each scan cycle.
 */
package com.evlabex.sdk.beacon;

import java.util.Collection;

/**
 * Receives, at the end of each scan, the beacons seen in a ranged region.
 */
public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
