/*
 * Turns beacon scans into a position on an indoor map. Each scan from the BeaconAPI is copied into
 * detectedBeacons, then posted to the Handler, which asks the server which single map holds those
 * beacons. A first match, or a third different-map result in a row, goes through onMapChange,
 * which clears the position and layout and fetches that map's beacon positions; a repeat of the
 * current map is located at once. locateWithBeacons keeps only laid-out beacons, picks up to three
 * anchors, trilaterates, clamps the point near the map and notifies every TargetListener.
 * Discovery stays off until start() is called.
 */
package com.evlabex.loc.beacon.api;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;

import com.evlabex.loc.beacon.model.Beacon;
import com.evlabex.loc.beacon.model.MapInfo;
import com.evlabex.loc.beacon.model.TargetStatus;
import com.evlabex.loc.beacon.util.BeaconWebService;
import com.evlabex.loc.beacon.util.GeometryUtils;
import com.evlabex.loc.beacon.util.Trilateration;
import com.evlabex.loc.util.Logger;
import com.evlabex.sdk.api.BeaconAPI;
import com.evlabex.sdk.api.BeaconListener;
import com.evlabex.sdk.model.SimpleBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * beacon定位类，它会根据发现的beacon及信号强度为你自动计算出位置
 */
public class BeaconLocator {

    /**
     * Answer to checkAvailable: true only when the server reports more than zero beacons on the
     * floor; any failure also gives false.
     */
    public interface Listener {
        public void onResult(boolean available);
    }

    /**
     * Receives every position that locateWithBeacons accepts, paired with the current map id.
     */
    public interface TargetListener {
        public void onTargetUpdate(TargetStatus status);
    }

    private Context context;
    private BeaconAPI beaconApi;

    /**
     * Map currently being located on; null until the first server match, and locateWithBeacons
     * does nothing while it is null.
     */
    private MapInfo mapInfo;
    // 地图中beacon的位置布局
    private Map<String, PointF> beaconLayout = new HashMap<String, PointF>();
    /**
     * Raw last scan, unfiltered, replaced on each scan callback; getDetectedBeacons hands out this
     * live list.
     */
    private List<SimpleBeacon> detectedBeacons = new ArrayList<SimpleBeacon>();
    /**
     * Anchors of the last locate pass: layout position to distance in map units. It is cleared and
     * refilled on every pass that finds a laid-out beacon.
     */
    private Map<PointF, Float> triBeacons = new HashMap<PointF, Float>();
    /**
     * Last clamped position; reset to null on a map change, so requestTargetStatus returns null
     * until a new fix arrives.
     */
    private PointF targetPosition;
    private List<TargetListener> targetListeners = new ArrayList<TargetListener>();
    /**
     * Created on the constructing thread, which therefore needs a Looper; the map lookup after
     * each scan runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Counts map results in a row that name a map other than mapInfo; reset to 0 whenever the
     * current map is confirmed or a change is applied.
     */
    private int mapChangeCounter = 0;

    /**
     * 构建一个BeaconLocator对象
     * 
     * @param context
     */
    public BeaconLocator(Context context) {
        this.context = context;
        init(null);
    }

    /**
     * 构建一个BeaconLocator对象
     * 
     * @param context
     * @param uuid
     */
    public BeaconLocator(Context context, String uuid) {
        this.context = context;
        init(uuid);
    }
    
    private void init(String uuid) {
        Logger.debug("BeaconLocator", "init, uuid: " + uuid + ", time 1050+50ms range 16m");
        // Scans for 1050 ms with 50 ms between scans, within a 16 m detect range; the listener is
        // added before discovery so no scan is missed once start() runs.
        beaconApi = new BeaconAPI(context, context.getPackageName(), uuid);
        beaconApi.setDetectRange(16);
        beaconApi.setBetweenScanPeriod(50);
        beaconApi.setScanPeriod(1050);
        beaconApi.setDebug(true);
        beaconApi.addBeaconListener(beaconListener);
        // Left off on purpose: nothing is scanned until start().
        beaconApi.enableDiscovery(false);
    }

    /**
     * 销毁beacon locator
     */
    public void destroy() {
        // The listener is removed before the API is torn down, and Handler callbacks not yet run
        // are dropped so no map lookup starts after destroy.
        beaconApi.removeBeaconListener(beaconListener);
        beaconApi.destroy();
        handler.removeCallbacksAndMessages(null);
        targetListeners.clear();
    }

    /**
     * 设置地图的服务器接口，内部会使用这个接口来获取相关信息
     * 
     * @param mapUrl
     */
    public void setMapServer(String mapUrl) {
        // Static setting, so it changes the host for every BeaconLocator and for all later
        // requests; a null or blank URL is ignored.
        BeaconWebService.setMapServer(mapUrl);
    }

    public void setBeaconScanInterval(int timeInMs) {
        // Zero or negative values are ignored; only the scan period changes, not the 50 ms gap
        // between scans.
        if (beaconApi != null && timeInMs > 0) {
            beaconApi.setScanPeriod(timeInMs);
        }
    }

    public boolean addBeaconListener(BeaconListener listener) {
        if (beaconApi != null) {
            // Extra listeners get the same raw scan lists as the locator's own listener.
            return beaconApi.addBeaconListener(listener);
        }

        return false;
    }

    public boolean removeBeaconListener(BeaconListener listener) {
        if (beaconApi != null) {
            return beaconApi.removeBeaconListener(listener);
        }

        return false;
    }

    /**
     * 开始定位
     */
    public void start() {
        if (beaconApi != null) {
            beaconApi.enableDiscovery(true);
        }
    }

    /**
     * 停止定位
     */
    public void stop() {
        if (beaconApi != null) {
            beaconApi.enableDiscovery(false);
        }
    }

    /**
     * 检查这个地图是否已经标注了beacon，从而可以使用beacon定位
     * 
     * @param floorId
     * @param listener
     */
    public static void checkAvailable(long floorId, final Listener listener) {
        // Needs no instance; the answer arrives later through the listener, and nothing is sent if
        // the listener is null.
        BeaconWebService.checkBeaconLayout(floorId, listener);
    }

    /**
     * The old position and layout are dropped at once; the new layout is filled when the beacon
     * list arrives, and the given scan is then located against it. If the fetch fails, the layout
     * stays empty, so the next scan that names this map fetches it again.
     */
    public void onMapChange(MapInfo mapInfo, final List<SimpleBeacon> beacons) {
        // A null map leaves the current map, layout and position untouched.
        if (mapInfo == null) {
            return;
        }
        Logger.debug("BeaconLocator", "onMapChange, %s", mapInfo.toString());
        this.targetPosition = null;

        this.mapInfo = mapInfo;
        // Clearing under the lock means a locate pass running meanwhile either finishes on the old
        // layout or sees none, matching no beacon.
        synchronized (beaconLayout) {
            beaconLayout.clear();
        }

        BeaconWebService.getBeaconInfo(this.mapInfo.getId(), new BeaconWebService.BeaconListCallback() {

            public void onResult(List<Beacon> layout) {
                // A null list (fetch or parse failure) leaves the layout empty; an empty list does
                // the same, so the next same-map result fetches again.
                if (layout != null) {
                    synchronized (beaconLayout) {
                        beaconLayout.clear();
                        for (Beacon beacon : layout) {
                            beaconLayout.put(beacon.getId(), beacon.getPosition());
                        }

                        // Locating inside the lock keeps the layout from being cleared halfway
                        // through the pass.
                        locateWithBeacons(beacons);
                    }
                }
            }
        });
    }

    /**
     * 获取beacon 布局
     * 
     * @return
     */
    public Map<String, PointF> getBeaconLayout() {
        // Returns the live map, not a copy; it is cleared and refilled on map changes.
        return beaconLayout;
    }

    public MapInfo getBeaconMapInfo() {
        return mapInfo;
    }

    /**
     * 获取所有能发现的beacon，通常用于调试
     * 
     * @return
     */
    public List<SimpleBeacon> getDetectedBeacons() {
        return detectedBeacons;
    }

    public Map<PointF, Float> getTriBeacons() {
        return triBeacons;
    }

    public TargetStatus requestTargetStatus() {
        // Null before the first fix and after any map change until the next accepted fix.
        if (mapInfo != null && targetPosition != null) {
            return new TargetStatus(mapInfo.getId(), targetPosition);
        } else {
            return null;
        }
    }

    public void registerListener(TargetListener listener) {
        // Duplicates are ignored, so a listener is called at most once per update.
        if (!targetListeners.contains(listener)) {
            targetListeners.add(listener);
        }
    }

    public void unRegisterListener(TargetListener listener) {
        targetListeners.remove(listener);
    }

    private void notifyTargetUpdate(TargetStatus status) {
        // Runs on whichever thread called locateWithBeacons, which is the thread of the web
        // callback.
        for (TargetListener listener : targetListeners) {
            listener.onTargetUpdate(status);
        }
    }

    // 核心算法部分!!，注意{@link #beaconLayout}代表的是beacon的位置
    private void locateWithBeacons(List<SimpleBeacon> beacons) {
        if (mapInfo == null) {
            Logger.warn("BeaconLocator", "no map info..");
            return;
        }
        // An empty scan or an empty layout ends the pass without touching triBeacons or the
        // position.
        if (beacons == null || beacons.isEmpty()) {
            Logger.warn("BeaconLocator", "no beacon..");
            return;
        }
        List<SimpleBeacon> validBeacon = new ArrayList<SimpleBeacon>();
        for (SimpleBeacon beacon : beacons) {
            // Only beacons whose id is in the layout can be anchors; the rest of the scan is
            // dropped for this pass.
            if (beaconLayout.get(beacon.getId()) != null) {
                validBeacon.add(beacon);
            }
        }

        Logger.debug("BeaconLocator", "valid beacons: %d(%d)/%d", validBeacon.size(), beaconLayout.size(), beacons.size());

        if (validBeacon.isEmpty()) {
            Logger.warn("BeaconLocator", "no valid beacon..");
            return;
        }

        // Each anchor's distance is divided by the map scale to turn it into map units, e.g. 2.5 /
        // 0.05 = 50.
        PointF status = null;
        triBeacons.clear();
        // 匹配上地图布局的beacon个数
        if (validBeacon.size() == 1) {
            // 只有一个beacon，直接设置目标到这个beacon的位置
            triBeacons.put(beaconLayout.get(validBeacon.get(0).getId()), validBeacon.get(0).getModelDistance()
                    / mapInfo.getScale());
            Logger.debug("BeaconLocator", "beacon[1]: %s %.2f ", validBeacon.get(0).getId(), validBeacon.get(0)
                    .getModelDistance());
            // With one anchor Trilateration returns that beacon's position; its distance is not
            // used.
            status = Trilateration.trilaterate(triBeacons);
        } else if (validBeacon.size() == 2) {
            triBeacons.put(beaconLayout.get(validBeacon.get(0).getId()), validBeacon.get(0).getModelDistance()
                    / mapInfo.getScale());
            triBeacons.put(beaconLayout.get(validBeacon.get(1).getId()), validBeacon.get(1).getModelDistance()
                    / mapInfo.getScale());
            Logger.debug("BeaconLocator", "beacon[1]: %s %.2f ", validBeacon.get(0).getId(), validBeacon.get(0)
                    .getModelDistance());
            Logger.debug("BeaconLocator", "beacon[2]: %s %.2f ", validBeacon.get(1).getId(), validBeacon.get(1)
                    .getModelDistance());
            
            // With two anchors the point lands on the segment between them, nearer the beacon with
            // the smaller distance.
            status = Trilateration.trilaterate(triBeacons);
        } else {
            // 有3个及以上beacon，可以用三角定位法了，需要考虑beacon坐标组成的三角形一定要满足非钝角
            Collections.sort(validBeacon);
            SimpleBeacon beacon1 = validBeacon.get(0);
            SimpleBeacon beacon2 = validBeacon.get(1);
            triBeacons.put(beaconLayout.get(beacon1.getId()), beacon1.getModelDistance() / mapInfo.getScale());
            triBeacons.put(beaconLayout.get(beacon2.getId()), beacon2.getModelDistance() / mapInfo.getScale());
            Logger.debug("BeaconLocator", "beacon[1]: %s %.2f ", beacon1.getId(), beacon1.getModelDistance());
            Logger.debug("BeaconLocator", "beacon[2]: %s %.2f ", beacon2.getId(), beacon2.getModelDistance());
            for (int i = 2; i < validBeacon.size(); i++) {
                // 特例：第三个beacon的距离大于前两个beacon的距离之和时，就基本上是无效的信标
                if (validBeacon.get(i).getDistanceF() > beacon1.getDistanceF() + beacon2.getDistanceF()) {
                    Logger.debug("BeaconLocator", "ignore#distance: (%d-%d)[%.1f], (%d-%d)[%.1f], (%d-%d)[%.1f]", beacon1
                            .getMajor(), beacon1.getMinor(), beacon1.getDistanceF(), beacon2.getMajor(),
                            beacon2.getMinor(), beacon2.getDistanceF(), validBeacon.get(i).getMajor(),
                            validBeacon.get(i).getMinor(), validBeacon.get(i).getDistanceF());
                    continue;
                }
                // The triangle is built from layout positions. Anchors at (0,0) and (4,0): a
                // candidate at (2,1) gives sides 4, 2.24, 2.24, and 5 + 5 < 16 rejects it; at
                // (2,3), 13 + 13 >= 16 accepts it.
                if (GeometryUtils.isNotObtuseTriangle(
                        GeometryUtils.distance(beaconLayout.get(beacon1.getId()), beaconLayout.get(beacon2.getId())),
                        GeometryUtils.distance(beaconLayout.get(beacon1.getId()), beaconLayout.get(validBeacon.get(i)
                                .getId())),
                        GeometryUtils.distance(beaconLayout.get(beacon2.getId()), beaconLayout.get(validBeacon.get(i)
                                .getId())))) {
                    triBeacons.put(beaconLayout.get(validBeacon.get(i).getId()), validBeacon.get(i)
                            .getModelDistance() / mapInfo.getScale());
                    Logger.debug("BeaconLocator", "beacon[3]: %s %.2f ", validBeacon.get(i).getId(), validBeacon.get(i)
                            .getModelDistance());
                    // Only the first accepted candidate is used; if none passes, the pass falls
                    // back to two anchors.
                    break;
                } else {
                    Logger
                            .debug("BeaconLocator", "ignore#angle: (%d-%d), (%d-%d), (%d-%d)", beacon1.getMajor(),
                                    beacon1.getMinor(), beacon2.getMajor(), beacon2.getMinor(), validBeacon.get(i)
                                            .getMajor(), validBeacon.get(i).getMinor());
                }
            }
            status = Trilateration.trilaterate(triBeacons);
        }

        // Clamping may still reject the result, and then the previous position and listeners stay
        // as they were.
        PointF clamped = clampToMap(status);
        if (clamped != null) {
            targetPosition = clamped;
            notifyTargetUpdate(new TargetStatus(mapInfo.getId(), targetPosition));
        } else {
            Logger.warn("BeaconLocator", "ignore invalid: %s", status);
        }
    }

    /**
     * Points more than 50 map units outside the map are rejected; points inside that margin are
     * snapped to the edge. With width 800: x = -30 becomes 0, x = 830 becomes 800, x = 860 returns
     * null.
     */
    private PointF clampToMap(PointF point) {
        if (point == null || point.x < -50 || point.x > mapInfo.getWidth() + 50 || point.y < -50
                || point.y > mapInfo.getHeight() + 50) {
            return null;
        }
        PointF target = new PointF();
        if (point.x < 0 && point.x >= -50) {
            target.x = 0;
        } else if (point.x > mapInfo.getWidth() && point.x <= mapInfo.getWidth() + 50) {
            target.x = mapInfo.getWidth();
        } else {
            target.x = point.x;
        }
        if (point.y < 0 && point.y >= -50) {
            target.y = 0;
        } else if (point.y > mapInfo.getHeight() && point.y <= mapInfo.getHeight() + 50) {
            target.y = mapInfo.getHeight();
        } else {
            target.y = point.y;
        }

        return target;
    }
    
    

    public void dump() {
        // Logs every laid-out beacon with its position.
        for (String key : beaconLayout.keySet()) {
            Logger.debug("BeaconLocator", "Beacon<" + key + ">" + " @(" + beaconLayout.get(key).x + ", " + beaconLayout.get(key).y + ")");
        }
    }
    
    private BeaconListener beaconListener = new BeaconListener() {

        public void onRefresh(final List<SimpleBeacon> beacons) {
            // The raw list is copied before filtering, so getDetectedBeacons shows every beacon of
            // the last scan.
            detectedBeacons.clear();
            detectedBeacons.addAll(beacons);

            // The server lookup and every map decision run on the Handler's thread, not on the
            // scan callback.
            handler.post(new Runnable() {

                public void run() {

                    BeaconWebService.locateMapWithBeacons(beacons, new BeaconWebService.MapInfoCallback() {

                        public void onResult(MapInfo mapInfo) {
                            // A result with no single matching map changes nothing, and it does
                            // not touch mapChangeCounter.
                            if (mapInfo == null) {
                                Logger.debug("BeaconLocator", "no matching map...");
                            } else {
                                if (BeaconLocator.this.mapInfo == null) {
                                    Logger.debug("BeaconLocator", "locate map, init..." + mapInfo.getId());
                                    onMapChange(mapInfo, beacons);
                                    mapChangeCounter = 0;
                                } else {
                                    // 相同局楼层，重新定位
                                    if (BeaconLocator.this.mapInfo.getId() == mapInfo.getId()) {
                                        Logger.debug("BeaconLocator", "locate map, same..." + BeaconLocator.this.mapInfo.getId());
                                        mapChangeCounter = 0;
                                        // An empty layout, from a failed fetch or one still in
                                        // flight, means the same map is fetched again instead of
                                        // located.
                                        if (beaconLayout.size() <= 0) {
                                            onMapChange(mapInfo, beacons);
                                        } else {
                                            // Takes the same lock as the layout rebuild in
                                            // onMapChange.
                                            synchronized (beaconLayout) {
                                                locateWithBeacons(beacons);
                                            }
                                        }
                                    } else {
                                        // 计数器满三次，确认已经切换了楼层
                                        mapChangeCounter++;
                                        // The change is applied on the third result in a row: B,
                                        // B, B against current A gives 1, 2, 3. A result naming A
                                        // in between resets the count.
                                        if (mapChangeCounter > 2) {
                                            Logger.debug("BeaconLocator", "locate map, change confirmed: %d->%d",
                                                    BeaconLocator.this.mapInfo.getId(), mapInfo.getId());
                                            onMapChange(mapInfo, beacons);
                                            mapChangeCounter = 0;
                                        } else {
                                            Logger.debug("BeaconLocator", "locate map, change counter: %d(%d->%d)...",
                                                    mapChangeCounter, BeaconLocator.this.mapInfo.getId(), mapInfo
                                                            .getId());
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    };

}
