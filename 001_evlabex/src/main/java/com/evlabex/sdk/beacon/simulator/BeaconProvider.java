/*
 * Abstracts any source that returns a list of Beacon objects when asked.
 */
package com.evlabex.sdk.beacon.simulator;

import com.evlabex.sdk.beacon.Beacon;

import java.util.List;

public interface BeaconProvider {
    public List<Beacon> getBeacons();
}
