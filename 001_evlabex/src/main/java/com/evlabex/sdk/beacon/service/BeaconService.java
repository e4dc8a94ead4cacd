/*
 * Runs the scan cycle for BeaconManager on the main looper. refresh clears any pending step;
 * startScan and endScan then post each other, startScan after the between-scan period and endScan
 * after the scan period. During a scan, scanCallback parses each advertisement with the manager's
 * parsers and records the sighting in lastSeen. endScan drops expired sightings. From what
 * remains, it gives the range notifier the beacons of each ranged region, and tells the monitor
 * notifier about each monitored region whose inside or outside state changed. Settings are read
 * from the manager at each step, so refresh is how a change takes effect at once.
 */
package com.evlabex.sdk.beacon.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlabex.sdk.beacon.Beacon;
import com.evlabex.sdk.beacon.BeaconLayout;
import com.evlabex.sdk.beacon.BeaconManager;
import com.evlabex.sdk.beacon.BeaconParser;
import com.evlabex.sdk.beacon.MonitorNotifier;
import com.evlabex.sdk.beacon.Region;
import com.evlabex.sdk.beacon.service.scanner.ScanFilterFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans in cycles while BeaconManager has something to range or monitor: a BLE scan for the scan
 * period, then the results, then a wait of the between-scan period.
 */
@TargetApi(21)
public class BeaconService extends Service {

    public class LocalBinder extends Binder {
        public BeaconService getService() {
            return BeaconService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Every cycle step runs on the main thread through this handler, and stopCycle removes the
     * steps from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When each beacon was last seen; the newest sighting of a beacon is its key.
     */
    private final Map<Beacon, Long> lastSeen = new LinkedHashMap<Beacon, Long>();
    /**
     * Monitored regions currently seen as inside. It changes even when there is no monitor
     * notifier, so a notifier set later hears only later changes.
     */
    private final Set<Region> regionsInside = new HashSet<Region>();
    private BeaconManager manager;
    /**
     * The scanner of the scan under way, null between scans.
     */
    private BluetoothLeScanner scanner;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = BeaconManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopCycle();
        super.onDestroy();
    }

    /**
     * Starts the cycle anew with the manager's settings, or stops it while nothing is to be scanned.
     */
    public void refresh() {
        // Stopping first means a refresh never leaves two cycles running.
        stopCycle();
        if (manager.isScanning()) {
            handler.post(startScan);
        }
    }

    private void stopCycle() {
        // Removing both steps cancels whichever one is pending, since only one is posted at a
        // time.
        handler.removeCallbacks(startScan);
        handler.removeCallbacks(endScan);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private final Runnable startScan = new Runnable() {

        @Override
        public void run() {
            BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            // No scan while Bluetooth is off: the cycle goes on, and seen beacons expire.
            scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                // Filters are built from the current parsers, so parsers added later apply from
                // the next scan.
                scanner.startScan(new ScanFilterFactory().createScanFilters(new ArrayList<BeaconLayout>(manager
                        .getBeaconParsers())), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(), scanCallback);
            } else if (BeaconManager.isDebug()) {
                Log.d("BeaconService", "no scanner, bluetooth off");
            }
            // The scan ends after the scan period even with no scanner, so expiry and
            // notifications still run.
            handler.postDelayed(endScan, manager.getScanPeriod());
        }
    };

    private final Runnable endScan = new Runnable() {

        @Override
        public void run() {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
                scanner = null;
            }
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Long> it = lastSeen.values().iterator(); it.hasNext();) {
                // With the default 10000 ms and 1100 ms scans with no wait between them, an unseen
                // beacon is dropped at about the tenth scan end. In background mode, with 30000 ms
                // between scans, a single missed scan drops it.
                if (now - it.next() > RangingConfig.getExpirationMillis()) {
                    it.remove();
                }
            }
            if (BeaconManager.isDebug()) {
                Log.d("BeaconService", "scan ended, beacons: " + lastSeen.keySet());
            }
            // The next scan is set before the notifiers run, so that what they change applies to it.
            handler.postDelayed(startScan, manager.getBetweenScanPeriod());

            // The region set is copied so that a notifier may start or change regions while it is
            // being called.
            for (Region region : new ArrayList<Region>(manager.getRangedRegions())) {
                // Called for every ranged region, with an empty list when none of its beacons is
                // seen.
                if (manager.getRangeNotifier() != null) {
                    manager.getRangeNotifier().didRangeBeaconsInRegion(beaconsIn(region), region);
                }
            }
            for (Region region : new ArrayList<Region>(manager.getMonitoredRegions())) {
                boolean inside = !beaconsIn(region).isEmpty();
                // Only changes are reported, so a region that is inside on two scans in a row gets
                // no second call.
                if (inside == regionsInside.contains(region)) {
                    continue;
                }
                if (inside) {
                    regionsInside.add(region);
                } else {
                    regionsInside.remove(region);
                }
                MonitorNotifier notifier = manager.getMonitorNotifier();
                if (notifier == null) {
                    continue;
                }
                if (inside) {
                    notifier.didEnterRegion(region);
                } else {
                    notifier.didExitRegion(region);
                }
                // Each enter or exit call is followed by this call with the matching state.
                notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            }
        }
    };

    /**
     * Returns the beacons in lastSeen that the region matches, in lastSeen's order.
     */
    private List<Beacon> beaconsIn(Region region) {
        List<Beacon> beacons = new ArrayList<Beacon>();
        for (Beacon beacon : lastSeen.keySet()) {
            if (region.matches(beacon)) {
                beacons.add(beacon);
            }
        }
        return beacons;
    }

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) {
                return;
            }
            for (BeaconParser parser : manager.getBeaconParsers()) {
                // Each parser looks under each of its manufacturer ids, so one advertisement can
                // yield more than one beacon.
                for (int manufacturerId : parser.getManufacturerIds()) {
                    byte[] data = record.getManufacturerSpecificData(manufacturerId);
                    if (data == null) {
                        continue;
                    }
                    // The layout's offsets count the company id too, sent least significant byte first.
                    byte[] manufacturerData = new byte[data.length + 2];
                    // For company id 0x004C this gives 0x4C then 0x00, the order the layout
                    // offsets expect.
                    manufacturerData[0] = (byte) manufacturerId;
                    manufacturerData[1] = (byte) (manufacturerId >> 8);
                    System.arraycopy(data, 0, manufacturerData, 2, data.length);
                    Beacon beacon = parser.fromScanData(manufacturerData, result.getRssi());
                    if (beacon != null) {
                        // Removing first makes the new object, with its new rssi, the key and
                        // moves it to the end of the order; put alone would keep the old key.
                        lastSeen.remove(beacon);
                        lastSeen.put(beacon, SystemClock.elapsedRealtime());
                    }
                }
            }
        }
    };
}
