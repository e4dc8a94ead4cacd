/*
 * Wraps a beacon manager for one app id. Construction binds to the beacon service; once it
 * connects, ranging and monitoring start on regions named after the app id, with an optional UUID.
 * Each ranging result is turned into SimpleBeacon objects, filtered by detect range, sorted, and
 * handed to beacon listeners. It is then reduced to a model-id-to-distance map for model
 * listeners. Scan periods and the pause flag live in fields, so values set before the service
 * connects are applied on connect, and destroy unbinds the service.
 */
package com.evlabex.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.evlabex.sdk.beacon.Beacon;
import com.evlabex.sdk.beacon.BeaconManager;
import com.evlabex.sdk.beacon.BeaconParser;
import com.evlabex.sdk.beacon.BeaconServiceBridge;
import com.evlabex.sdk.beacon.Identifier;
import com.evlabex.sdk.beacon.MonitorNotifier;
import com.evlabex.sdk.beacon.RangeNotifier;
import com.evlabex.sdk.beacon.Region;
import com.evlabex.sdk.beacon.powersave.PowerSaver;
import com.evlabex.sdk.beacon.service.RangingConfig;
import com.evlabex.sdk.model.SimpleBeacon;
import com.evlabex.sdk.util.Constants;
import com.evlabex.sdk.util.LogUtil;
import com.evlabex.sdk.util.ModelLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BeaconAPI {

	/**
	 * Refilled on every ranging callback and passed as-is to beacon listeners, so the list a
	 * listener received is cleared and rebuilt on the next callback.
	 */
	private List<SimpleBeacon> beacons = new ArrayList<SimpleBeacon>();
	private List<BeaconListener> beaconListeners = new ArrayList<BeaconListener>();
	private List<ModelListener> modelListeners = new ArrayList<ModelListener>();

    private Context context;
    private BeaconManager beaconManager;
    private PowerSaver powerSaveManager;
    private String appId;
    /**
     * Inclusive upper bound on SimpleBeacon distance: with 10, a beacon at 10.0 is kept and one at
     * 10.01 is dropped.
     */
    private int detectRange = 10;
    private int scanPeriod = Constants.DEFAULT_SCAN_PERIOD;
    private int betweenScanPeriod = Constants.DEFAULT_BETWEEN_SCAN_PERIOD;
    private boolean discoveryPaused = false;
    /**
     * Set only at the end of onBeaconServiceConnect; until then the period setters only store
     * their values.
     */
    private boolean serviceReady = false;
    /**
     * Null unless the three-argument constructor parsed a UUID; used as the first identifier of
     * both the ranging and monitoring regions.
     */
    private Identifier beaconUuid = null;

	public BeaconAPI(Context context, String appId) {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("invalid app id...");
        }

        this.context = context;
        this.appId = appId;
        initService();
	}

    public BeaconAPI(Context context, String appId, String optionalUuid) {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("invalid app id...");
        }

        this.context = context;
        this.appId = appId;
        // A blank or unparsable UUID leaves beaconUuid null, so the regions are built exactly as
        // by the two-argument constructor.
        if (optionalUuid != null && !optionalUuid.trim().isEmpty()) {
            LogUtil.debug("BeaconAPI", "specified uuid: " + optionalUuid);
            try {
                this.beaconUuid = Identifier.parse(optionalUuid);
            } catch (Exception e) {
                LogUtil.error("BeaconAPI", e.toString());
                this.beaconUuid = null;
            }

        }
        initService();
    }

    /**
     * serviceCallback is a field initializer, so it is already set when the constructor body
     * reaches bind here. Each construction also adds one more parser to the list getBeaconParsers
     * returns and sets the expiration through a static call.
     */
    private void initService() {
        RangingConfig.setExpirationMillis(4000L);
        beaconManager = BeaconManager.getInstance(context);
		beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        powerSaveManager = new PowerSaver(context);
        beaconManager.bind(serviceCallback);
    }

	public boolean addBeaconListener(BeaconListener l) {
		return beaconListeners.add(l);
	}

	public boolean removeBeaconListener(BeaconListener l) {
		return beaconListeners.remove(l);
	}

    public boolean addModelListener(ModelListener l) {
        return modelListeners.add(l);
    }

    public boolean removeModelListener(ModelListener l) {
        return modelListeners.remove(l);
    }
	
	/**
	 * serviceReady is not reset here, so setters after destroy still call into beaconManager.
	 */
	public void destroy() {
		beaconManager.unbind(serviceCallback);
	}

    public void setDebug(boolean bDebug) {
        BeaconManager.setDebug(bDebug);
        LogUtil.setDebugEnabled(bDebug);
    }
	
	/**
	 * Returns without effect when the state already matches. When not bound it only logs, leaving
	 * discoveryPaused unchanged, so isDiscoveryEnabled still reports the old state.
	 */
	public void enableDiscovery(boolean enabled) {
        if (isDiscoveryEnabled() == enabled) {
            return;
        }

        if (beaconManager.isBound(serviceCallback)) {
            discoveryPaused = !enabled;
            beaconManager.setPaused(discoveryPaused);
        } else {
            LogUtil.error("BeaconAPI", "enableDiscovery, not bound");
        }
    }
	
	/**
	 * Reflects only the local flag, not the manager's own state.
	 */
	public boolean isDiscoveryEnabled() {
		return discoveryPaused != true;
	}
	
	/**
	 * Zero or negative ranges are rejected with false and the previous range stays in force.
	 */
	public boolean setDetectRange(int range) {
        if (range > 0) {
            this.detectRange = range;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The value is stored first so that, if the service has not connected yet,
     * onBeaconServiceConnect applies it; after connect it is pushed and updateScanPeriods is
     * called.
     */
    public void setScanPeriod(int milliseconds) {
        scanPeriod = milliseconds;
        if (!serviceReady) {
            return;
        }

        LogUtil.debug("BeaconAPI", "update scan period, " + milliseconds);
        try {
            beaconManager.setScanPeriod(scanPeriod);
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            LogUtil.error("BeaconAPI", e.toString());
        }

    }

    /**
     * Same store-then-push pattern as setScanPeriod, for the pause between scans.
     */
    public void setBetweenScanPeriod(int milliseconds) {
        betweenScanPeriod = milliseconds;
        if (!serviceReady) {
            return;
        }

        LogUtil.debug("BeaconAPI", "update between scan period, " + milliseconds);
        try {
            beaconManager.setBetweenScanPeriod(betweenScanPeriod);
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            LogUtil.error("BeaconAPI", e.toString());
        }

    }

    private synchronized void logBeacons() {
        LogUtil.debug("BeaconAPI", "-------------- beacons --------------");
		for (SimpleBeacon b : beacons) {
			LogUtil.debug("BeaconAPI", "Beacon: {" + b.toString() + "}");
		}
        LogUtil.debug("BeaconAPI", "-------------------------------------");
	}

    /**
     * Both region ids end with appId, so instances built with different app ids use distinct
     * regions.
     */
    private String rangeRegionId() {
        return "region_unique_id_range_" + appId;
    }

    private String monitorRegionId() {
        return "region_unique_id_moniter_" + appId;
    }
	
	/**
	 * Routes binding through the context given to the constructor; getApplicationContext returns
	 * that same context as is.
	 */
	private BeaconServiceBridge serviceCallback = new BeaconServiceBridge() {
		
		@Override
		public void unbindService(ServiceConnection connection) {
            LogUtil.debug("BeaconAPI", "unbindService, %s", connection.toString());
			context.unbindService(connection);
		}
		
		@Override
		public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            LogUtil.debug("BeaconAPI", "bindService,  %s %s %d", intent.toString(), connection.toString(), flags);
			return context.bindService(intent, connection, flags);
		}

		@Override
		public Context getApplicationContext() {
			return context;
		}

		@Override
		public void onBeaconServiceConnect() {
			LogUtil.debug("BeaconAPI", "onServiceConnect, %d %d", scanPeriod, betweenScanPeriod);

		    // Periods and the range notifier are set before ranging starts, so the first scan uses
		    // the stored values and its results reach rangingListener.
		    beaconManager.setScanPeriod(scanPeriod);
            beaconManager.setBetweenScanPeriod(betweenScanPeriod);
			beaconManager.setRangeNotifier(rangingListener);

			try {
				beaconManager.startRanging(new Region(rangeRegionId(), beaconUuid, null, null));
			} catch (RemoteException e) {
                LogUtil.error("BeaconAPI", e.toString());
			}
			
			// setup all monitoring region
			beaconManager.setMonitorNotifier(regionListener);
			try {
				beaconManager.startMonitoring(new Region(monitorRegionId(), beaconUuid, null, null));
			} catch (RemoteException e) {
				LogUtil.error("BeaconAPI", e.toString());
			}

            // Reached even when either start call threw, since each exception is only logged.
            serviceReady = true;
		}
	};

	private RangeNotifier rangingListener = new RangeNotifier() {

		@Override
		public void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {
			// Clearing first means beacons no longer seen drop out; the loop then rebuilds the
			// list from this callback alone.
			beacons.clear();
			int battery = 100;
			for(Beacon b : iBeacons) {
                String buid = b.getUuid().toString();
                // Each beacon sets battery itself, so the initial 100 never carries over. UUIDs
                // containing this substring get 0 and collapse to one fixed UUID per prefix. An
                // unmatched prefix keeps its UUID and still gets 0.
                if (buid.contains("ccddeeff")) {
                    battery = 0;
                    if (buid.startsWith("e2c56db5-dffb-48d2-b060-d0f5")) {
                        buid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
                    } else if (buid.startsWith("e2c56db5-dffb-48d2-b060-0123")) {
                        buid = "e2c56db5-dffb-48d2-b060-0123456789ab";
                    } else {
                        LogUtil.error("BeaconAPI", "unknown uuid: " + buid);
                    }
                } else {
                    battery = 100;
                }

				SimpleBeacon sb = new SimpleBeacon(buid, 
						b.getMajor().toInt(), 
						b.getMinor().toInt(), 
						b.getDistance(), 
						b.getTxPower(), 
						b.getRssi(),
                        battery
				);
				if (sb.getDistance() <= detectRange)
				 	beacons.add(sb);
			}
			// Sorted by SimpleBeacon's natural order before any listener sees it, which also fixes
			// the order used to build the distance map.
			Collections.sort(beacons);
			
			logBeacons();
			
			for (BeaconListener l : beaconListeners) {
				l.onRefresh(beacons);
			}

            // Model lookup is skipped entirely when no model listener is registered.
            if (modelListeners == null || modelListeners.isEmpty()) return;
			
			// distanceMap: (k1, d1), (k1, d2) --> (k1, d2)
			Map distanceMap = new TreeMap();
			for(SimpleBeacon b : beacons) {
				// A negative id means no model was found; such beacons are logged and left out of
				// the map.
				long key = ModelLookup.getModelId(b.getId());
				if (key < 0) {
                    LogUtil.error("BeaconAPI", "model not found for: " + b.toString());
					continue;
				}
				// Keys iterate in ascending order in the TreeMap. When two beacons share a model
				// id, the one later in the sorted list supplies the distance.
				distanceMap.put(key, b.getDistance());
			}
			
			for(ModelListener l : modelListeners) {
				l.onRefresh(distanceMap);
			}
			
		}
	};
	
	/**
	 * Region events are only logged, and the state callback does nothing.
	 */
	private MonitorNotifier regionListener = new MonitorNotifier() {
		
		@Override
        public void didEnterRegion(Region region) {
            LogUtil.debug("BeaconAPI", "enter region, id: " + region.getUniqueId());
        }
        
		@Override
        public void didExitRegion(Region region) {
            LogUtil.debug("BeaconAPI", "exit region, id: " + region.getUniqueId());

        }
        
		@Override
        public void didDetermineStateForRegion(int state, Region region) {
        }
    };
}
