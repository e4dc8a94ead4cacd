/*
 * Callback interface for region entry and exit; INSIDE and OUTSIDE are the state values passed to
 * didDetermineStateForRegion.
 */
package com.evlabex.sdk.beacon;

/**
 * Told when a monitored region is entered or left.
 */
public interface MonitorNotifier {

    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
