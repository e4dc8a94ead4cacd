/*
 * Application-wide singleton shared by the bridges, the service and PowerSaver. It keeps the
 * parsers, ranged and monitored regions, notifiers, scan periods and the pause and background
 * flags, and BeaconService reads them on every cycle. Bridges bind the service, and the connection
 * sets the shared service reference. Most changes call service.refresh() so that the cycle
 * restarts with the new state. Ranging and monitoring need the service connected, so they belong
 * after the bridge's onBeaconServiceConnect; before that they throw RemoteException.
 */
package com.evlabex.sdk.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.evlabex.sdk.beacon.service.BeaconService;
import com.evlabex.sdk.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One per application: holds what the beacon service scans for and whom it tells, and binds the
 * service for the bridges of the app.
 */
public class BeaconManager {

    private static BeaconManager instance;
    /**
     * Static and separate from any instance, so it survives getInstance replacing the manager; the
     * service checks it before debug logging.
     */
    private static boolean debug = false;

    private final Context context;
    private final List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();
    /**
     * Maps each bound bridge to its own connection; the keys tell isBound and unbind which bridges
     * are bound.
     */
    private final Map<BeaconServiceBridge, ServiceConnection> connections = new HashMap<BeaconServiceBridge, ServiceConnection>();
    /**
     * The LinkedHashSet keeps start order, which the service follows when notifying; regions are
     * equal by unique id.
     */
    private final Set<Region> rangedRegions = new LinkedHashSet<Region>();
    private final Set<Region> monitoredRegions = new LinkedHashSet<Region>();
    /**
     * Set only by a connection's callback and shared by all bridges; it is null before the first
     * connect, after a disconnection and after the last unbind.
     */
    private BeaconService service;
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;
    private long scanPeriod = Constants.DEFAULT_SCAN_PERIOD;
    private long betweenScanPeriod = Constants.DEFAULT_BETWEEN_SCAN_PERIOD;
    private boolean paused = false;
    private boolean backgroundMode = false;

    private BeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized BeaconManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context gets a fresh manager, losing the parsers, regions and
        // notifiers of the old one.
        if (instance == null || instance.context != application) {
            instance = new BeaconManager(application);
        }
        return instance;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static boolean isDebug() {
        return debug;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /**
     * Binds the beacon service through the bridge, which is told once the service is connected.
     */
    public void bind(final BeaconServiceBridge bridge) {
        ServiceConnection connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the service's own LocalBinder, so the service object is used
                // directly.
                service = ((BeaconService.LocalBinder) binder).getService();
                bridge.onBeaconServiceConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent(bridge.getApplicationContext(), BeaconService.class);
        // A failed bind records nothing, so isBound stays false and unbind ignores the bridge.
        if (bridge.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connections.put(bridge, connection);
        }
    }

    public boolean isBound(BeaconServiceBridge bridge) {
        return connections.containsKey(bridge);
    }

    /**
     * Once no bridge is bound, ranging and monitoring end and the service stops scanning.
     */
    public void unbind(BeaconServiceBridge bridge) {
        ServiceConnection connection = connections.remove(bridge);
        if (connection == null) {
            return;
        }
        bridge.unbindService(connection);
        // Only the last unbind resets; while other bridges remain bound, scanning carries on.
        if (connections.isEmpty()) {
            rangedRegions.clear();
            monitoredRegions.clear();
            paused = false;
            if (service != null) {
                // With the regions now empty, refresh stops the cycle rather than restarting it;
                // the reference is dropped afterwards so later calls find no service.
                service.refresh();
                service = null;
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (service != null) {
            service.refresh();
        }
    }

    /**
     * In background mode the service waits the background between-scan period between scans.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        // PowerSaver calls this on every activity pause and resume, so only a real change restarts
        // the cycle.
        if (this.backgroundMode != backgroundMode) {
            this.backgroundMode = backgroundMode;
            if (service != null) {
                service.refresh();
            }
        }
    }

    public void setScanPeriod(long millis) {
        // Read when the next scan starts; updateScanPeriods restarts the cycle so the new value
        // applies at once.
        scanPeriod = millis;
    }

    public void setBetweenScanPeriod(long millis) {
        betweenScanPeriod = millis;
    }

    /**
     * Applies the periods set to the running service at once.
     */
    public void updateScanPeriods() throws RemoteException {
        connectedService().refresh();
    }

    public long getScanPeriod() {
        return scanPeriod;
    }

    public long getBetweenScanPeriod() {
        // Background mode overrides any value set, giving 30000 ms instead of, for example, the
        // default 0.
        return backgroundMode ? Constants.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD : betweenScanPeriod;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public RangeNotifier getRangeNotifier() {
        return rangeNotifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public MonitorNotifier getMonitorNotifier() {
        return monitorNotifier;
    }

    public void startRanging(Region region) throws RemoteException {
        start(rangedRegions, region);
    }

    public void startMonitoring(Region region) throws RemoteException {
        start(monitoredRegions, region);
    }

    private void start(Set<Region> regions, Region region) throws RemoteException {
        // Checked first, so a call without a connected service throws before the region is
        // recorded.
        BeaconService connected = connectedService();
        // A region given again under the same unique id replaces the old one.
        regions.remove(region);
        regions.add(region);
        // Restarting the cycle begins scanning at once if this is the first region.
        connected.refresh();
    }

    public Set<Region> getRangedRegions() {
        return rangedRegions;
    }

    public Set<Region> getMonitoredRegions() {
        return monitoredRegions;
    }

    /**
     * True while something is ranged or monitored and scanning is not paused.
     */
    public boolean isScanning() {
        // Ranging alone or monitoring alone is enough; pausing keeps the regions but stops the
        // cycle.
        return !paused && !(rangedRegions.isEmpty() && monitoredRegions.isEmpty());
    }

    private BeaconService connectedService() throws RemoteException {
        if (service == null) {
            throw new RemoteException("beacon service not connected");
        }
        return service;
    }
}
