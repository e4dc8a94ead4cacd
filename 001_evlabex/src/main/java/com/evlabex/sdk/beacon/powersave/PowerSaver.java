/*
 * Counts how many activities are resumed, using the application's lifecycle callbacks. It switches
 * BeaconManager into background mode when the count reaches zero and back out when an activity
 * resumes. Constructing it registers it with the application.
 */
package com.evlabex.sdk.beacon.powersave;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.evlabex.sdk.beacon.BeaconManager;

/**
 * Slows scanning while no activity of the app is resumed; foreground until the first activity
 * event.
 */
public class PowerSaver implements Application.ActivityLifecycleCallbacks {

    private final BeaconManager beaconManager;
    private int resumedActivities = 0;

    public PowerSaver(Context context) {
        beaconManager = BeaconManager.getInstance(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
        // Going from activity A to activity B, A's pause drops the count to 0 and B's resume
        // raises it to 1. Background mode is therefore set and then cleared, and each change
        // restarts the scan cycle.
        beaconManager.setBackgroundMode(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // An activity resumed before this saver existed may pause without having been counted.
        resumedActivities = Math.max(0, resumedActivities - 1);
        beaconManager.setBackgroundMode(resumedActivities == 0);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
