/*
 * Callback interface that hands a listener the list of beacons from each scan cycle.
 */
package com.evlabex.sdk.api;

import com.evlabex.sdk.model.SimpleBeacon;

import java.util.List;

/**
 * Receives the beacons of each scan cycle, sorted by distance.
 */
public interface BeaconListener {
    public void onRefresh(List<SimpleBeacon> beacons);
}
