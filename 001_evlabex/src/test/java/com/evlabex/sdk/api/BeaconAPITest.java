/*
 * Exercises BeaconAPI over beacons added to BeaconAir: which advertisements reach a BeaconListener
 * and in what order, uuid filtering, model distances, pausing discovery, scan timing in the
 * foreground and background, region logging and teardown. Each test counts or inspects what the
 * listener received over fixed spans of run.
 */
package com.evlabex.sdk.api;

import static com.evlabex.BeaconAir.UUID_1;
import static com.evlabex.BeaconAir.UUID_2;
import static com.evlabex.BeaconAir.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evlabex.BeaconAir;
import com.evlabex.sdk.model.SimpleBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeaconAPITest {

    private final BeaconAir air = new BeaconAir();
    /** What each scan cycle delivered, by BeaconListener. */
    private final List<List<SimpleBeacon>> scans = new ArrayList<>();

    private BeaconAPI api(String uuid) {
        BeaconAPI api = new BeaconAPI(air.app, "app", uuid);
        // Copies each delivered list so a later delivery cannot change a recorded scan.
        api.addBeaconListener(beacons -> scans.add(new ArrayList<>(beacons)));
        return api;
    }

    /**
     * Joins ids with single spaces, so one string compare checks both which beacons came and their
     * order.
     */
    private static String ids(List<SimpleBeacon> beacons) {
        StringBuilder ids = new StringBuilder();
        for (SimpleBeacon b : beacons) {
            ids.append(b.getId()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void rangingDeliversBeaconsInRangeSortedByDistance() {
        air.add(UUID_1, 1, 2, -66); // 2.2 m
        air.add(UUID_1, 1, 1, -59); // 1 m
        air.add(UUID_1, 1, 3, -85); // 20 m, past the detect range of 10
        // Eddystone-like data under Apple's id, and an iBeacon body under another company's id.
        air.add(new byte[] { 0x4C, 0, 0x10, 0x05, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 }, -50);
        air.add(new byte[] { 0x18, 0x01, 0x02, 0x15, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -59 }, -50);
        // A null uuid sets no uuid filter.
        api(null);
        run(1200);

        assertEquals(1, scans.size());
        List<SimpleBeacon> beacons = scans.get(0);
        String uuid = UUID_1.toUpperCase();
        // Only the two in-range iBeacons arrive, nearest first; neither raw byte record is
        // delivered.
        assertEquals(uuid + "_1_1 " + uuid + "_1_2", ids(beacons));
        SimpleBeacon nearest = beacons.get(0);
        assertEquals(-59, nearest.getRssi());
        // At this tx power, -59 reads as 1.0 m and -66 as 2.24 m.
        assertEquals(BeaconAir.TX_POWER, nearest.getTxPower());
        assertEquals(1.0, nearest.getDistanceF(), 0.01);
        assertEquals(2.24, beacons.get(1).getDistanceF(), 0.01);
    }

    @Test
    public void aGivenUuidFiltersTheBeacons() {
        air.add(UUID_1, 1, 1, -59);
        air.add(UUID_2, 7, 8, -60);
        // An upper-case uuid is accepted as the filter.
        api(UUID_2.toUpperCase());
        run(1200);

        assertEquals(UUID_2.toUpperCase() + "_7_8", ids(scans.get(0)));
    }

    @Test
    public void badArgumentsThrowAndAnUnparsableUuidIsIgnored() {
        try {
            new BeaconAPI(null, "app");
            throw new AssertionError("null context accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new BeaconAPI(air.app, "");
            throw new AssertionError("empty app id accepted");
        } catch (IllegalArgumentException expected) {
        }
        air.add(UUID_1, 1, 1, -59);
        air.add(UUID_2, 7, 8, -60);
        // An unparseable uuid leaves the scan unfiltered, so both beacons still arrive.
        api("not-a-uuid");
        run(1200);

        assertEquals(2, scans.get(0).size());
    }

    @Test
    public void modelListenersGetModelDistances() {
        air.add(UUID_1, 1, 1, -59);
        air.add(UUID_1, 1, 2, -66);
        air.add(UUID_1, 1, 3, -62); // no model
        List<Map> maps = new ArrayList<>();
        // Maps model id to model distance; beacon 1_3 has no model and is left out.
        api(null).addModelListener(maps::add);
        run(1200);

        Map<Long, Integer> expected = new HashMap<>();
        expected.put(101L, 2);
        expected.put(102L, 3);
        assertEquals(expected, maps.get(0));
    }

    @Test
    public void discoveryPausesAndResumes() {
        air.add(UUID_1, 1, 1, -59);
        BeaconAPI api = api(null);
        run(1200);
        // Disabling stops deliveries outright for 5000 ms; re-enabling brings one within 1200 ms.
        api.enableDiscovery(false);
        assertFalse(api.isDiscoveryEnabled());
        int delivered = scans.size();
        run(5000);
        assertEquals(delivered, scans.size());

        api.enableDiscovery(true);
        assertTrue(api.isDiscoveryEnabled());
        run(1200);
        assertEquals(delivered + 1, scans.size());
    }

    @Test
    public void scanPeriodsSetBeforeAndAfterConnectingChangeTheCycle() {
        BeaconAPI api = new BeaconAPI(air.app, "app");
        // Set before the service connects: 400 + 600 ms makes a 1000 ms cycle, ten scans in 10050
        // ms.
        api.setScanPeriod(400);
        api.setBetweenScanPeriod(600);
        api.addBeaconListener(beacons -> scans.add(beacons));
        run(10050);
        assertEquals(10, scans.size());

        // Set after connecting: 1500 + 3500 ms makes a 5000 ms cycle, four scans in 20050 ms.
        api.setScanPeriod(1500);
        api.setBetweenScanPeriod(3500);
        scans.clear();
        run(20050);
        assertEquals(4, scans.size());
    }

    @Test
    public void theMonitoredRegionIsEnteredAndLeft() {
        air.add(UUID_1, 1, 1, -59);
        BeaconAPI api = api(null);
        api.setDebug(true);
        // Clearing the log leaves only region lines written after setDebug(true) to count.
        ShadowLog.clear();
        run(1200);
        assertTrue(logged("enter region, id: region_unique_id_moniter_app"));

        // With Bluetooth off the beacon is lost, yet no exit is logged within 3000 ms; one is
        // within 6000 ms.
        shadowOf(air.adapter).setEnabled(false);
        run(3000);
        assertFalse(logged("exit region"));
        run(3000);
        assertTrue(logged("exit region, id: region_unique_id_moniter_app"));
        api.setDebug(false);
    }

    private static boolean logged(String text) {
        return BeaconAir.logged("BeaconAPI", text);
    }

    @Test
    public void debugLoggingFollowsSetDebug() {
        air.add(UUID_1, 1, 1, -59);
        BeaconAPI api = api(null);
        api.setDebug(false);
        run(1200);
        assertFalse(logged("Beacon: {"));
        // Beacon lines appear only while debug is on, with the uuid in upper case.
        api.setDebug(true);
        run(1200);
        assertTrue(logged("Beacon: {uuid: " + UUID_1.toUpperCase()));
        api.setDebug(false);
    }

    @Test
    public void scanningSlowsWhileNoActivityIsResumed() {
        api(null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // While an activity is resumed, ten scans arrive in 11050 ms.
        run(11050);
        assertEquals(10, scans.size());

        // With no resumed activity only two scans come in 60000 ms; resuming restores ten in 11000
        // ms.
        activity.pause();
        scans.clear();
        run(60000);
        assertEquals(2, scans.size());

        activity.resume();
        scans.clear();
        run(11000);
        assertEquals(10, scans.size());
    }

    @Test
    public void destroyUnbindsAndStopsScanning() {
        air.add(UUID_1, 1, 1, -59);
        BeaconAPI api = api(null);
        run(1200);
        api.destroy();

        // destroy unbinds one service connection and leaves no active BLE scan, and nothing more
        // is delivered.
        assertEquals(1, shadowOf(air.app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(air.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        int delivered = scans.size();
        run(5000);
        assertEquals(delivered, scans.size());
    }
}
