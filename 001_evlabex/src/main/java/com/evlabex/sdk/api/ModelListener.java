/*
 * Callback interface for per-cycle model distances, passed as an untyped map.
 */
package com.evlabex.sdk.api;

import java.util.Map;

/**
 * Receives model id to distance for the beacons of each scan cycle that have a model.
 */
public interface ModelListener {
    public void onRefresh(Map distanceMap);
}
