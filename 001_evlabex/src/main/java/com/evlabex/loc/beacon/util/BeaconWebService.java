/*
 * Static client for the map server, holding three requests. Each sends its query to mapServerUrl
 * and hands its answer only to a callback, turning HTTP failures, null bodies and JSON errors into
 * false or null. checkBeaconLayout counts a floor's beacon POIs, getBeaconInfo lists them with
 * positions and ids, and locateMapWithBeacons asks which map holds up to the first ten scanned
 * beacons. The host URL and the WebClient are shared by every caller, and setMapServer changes the
 * host for all later requests.
 */
package com.evlabex.loc.beacon.util;

import android.graphics.PointF;

import com.evlabex.loc.beacon.api.BeaconLocator;
import com.evlabex.loc.beacon.model.Beacon;
import com.evlabex.loc.beacon.model.MapInfo;
import com.evlabex.loc.util.Logger;
import com.evlabex.loc.util.WebClient;
import com.evlabex.sdk.model.SimpleBeacon;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专用于获取位置和beacon信息的web service类
 * 
 */
public class BeaconWebService {

    /**
     * Host prefix for every request; replaced by setMapServer.
     */
    private static String mapServerUrl = "http://maps.example";

    /**
     * One client shared by all three requests.
     */
    private static WebClient httpClient = new WebClient();

    public static void setMapServer(String serverUrl) {
        // Null or blank input keeps the previous host; accepted input is trimmed first.
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            return;
        }
        Logger.debug("BeaconWebService", "setMapServer, " + serverUrl);
        mapServerUrl = serverUrl.trim();
    }

    /**
     * 检查地图上是否有beacon标注，如果有，就能使用beacon定位，否则，就返回失败
     * 
     * @param floorId 楼层ID
     * @param listener
     */
    public static void checkBeaconLayout(final long floorId, final BeaconLocator.Listener listener) {

        // With no listener, no request is sent at all.
        if (listener == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("type", "beacon");
        params.put("map_id", String.valueOf(floorId));
        // The response is read only for its total field.
        params.put("only[]", "total");

        httpClient.request(mapServerUrl + "/pois.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null) {
                    Logger.warn("BeaconWebService", "checkBeaconLayout, response null");
                    listener.onResult(false);
                } else {
                    try {
                        int total = response.getInt("total");
                        Logger.debug("BeaconWebService", "checkBeaconLayout, FLOOR<%d> -> %d ", floorId, total);
                        // More than zero means beacon location is usable; a missing or non-numeric
                        // total raises JSONException and reports false.
                        listener.onResult(total > 0);
                    } catch (JSONException e) {
                        Logger.error("BeaconWebService", e.toString());
                        listener.onResult(false);
                    }
                }
            }

            // Error body parsed as JSON; reported as false, like the plain-text overload below.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.warn("BeaconWebService", "checkBeaconLayout failure, " + errorResponse);
                listener.onResult(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.warn("BeaconWebService", "checkBeaconLayout failure, " + responseString);
                listener.onResult(false);
            }

        });
    }

    /**
     * 获取地图上所有的标注点中的beacon
     * 
     * @param floorId 楼层ID
     * @param callback
     */
    public static void getBeaconInfo(long floorId, final BeaconListCallback callback) {
        if (callback == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("type", "beacon");
        params.put("map_id", String.valueOf(floorId));
        // A single page of up to 1000000 POIs is asked for; no further pages are ever fetched.
        params.put("per_page", 1000000);
        params.put("only[0]", "x");
        params.put("only[1]", "y");
        params.add("only[poiable][]", "uuid");
        params.add("only[poiable][]", "major");
        params.add("only[poiable][]", "minor");

        httpClient.request(mapServerUrl + "/pois.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null) {
                    Logger.warn("BeaconWebService", "getBeaconInfo, response null");
                    callback.onResult(null);
                    return;
                }

                try {
                    List<Beacon> beacons = new ArrayList<Beacon>();
                    // A body without pois throws here and reports null through the catch below.
                    JSONArray points = response.getJSONArray("pois");
                    if (points != null) {
                        for (int i = 0; i < points.length(); i++) {
                            JSONObject point = points.getJSONObject(i);
                            if (point == null) {
                                continue;
                            }
                            JSONObject poiable = null;
                            // A POI without a beacon object is logged and skipped, not treated as
                            // failure.
                            try {
                                poiable = point.getJSONObject("beacon");
                            } catch (JSONException e) {
                                Logger.warn("BeaconWebService", e.toString());
                            }
                            if (poiable == null) {
                                continue;
                            }
                            // Major and minor come as strings: "12" parses to 12, while a bad
                            // value throws, is caught and skips only that POI.
                            try {
                                beacons.add(new Beacon(poiable.getString("uuid"), Integer.parseInt(poiable
                                        .getString("major")), Integer.parseInt(poiable.getString("minor"))).position(new PointF(
                                        (float) point.getDouble("x"), (float) point.getDouble("y"))));
                            } catch (Exception e) {
                                Logger.warn("BeaconWebService", e.toString());
                            }
                        }
                        Logger.debug("BeaconWebService", "getBeaconInfo success, total: " + beacons.size());
                        // May be an empty list, which BeaconLocator treats like a failed fetch
                        // because its layout stays empty.
                        callback.onResult(beacons);
                    } else {
                        callback.onResult(null);
                    }
                } catch (JSONException e) {
                    Logger.error("BeaconWebService", e.toString());
                    callback.onResult(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.warn("BeaconWebService", "getBeaconInfo failure, " + errorResponse);
                callback.onResult(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.warn("BeaconWebService", "getBeaconInfo failure, " + responseString);
                callback.onResult(null);
            }
        });

    }

    /**
     * 根据发现的beacon定位所在地图，最多上报前10个beacon
     *
     * @param beacons
     * @param callback 结果回调，结果为null表示没有唯一匹配的地图
     */
    public static void locateMapWithBeacons(List<SimpleBeacon> beacons, final MapInfoCallback callback) {
        if (beacons == null || beacons.isEmpty() || callback == null) {
            return;
        }
        StringBuilder buf = new StringBuilder();
        // At most ten ids are sent, in list order: a scan of 14 beacons sends the first 10 joined
        // by commas.
        int max = Math.min(beacons.size(), 10);
        for (int i = 0; i < max; i++) {
            buf.append(beacons.get(i).getId());
            // No comma after the last id.
            if (i != max - 1) {
                buf.append(",");
            }
        }

        Logger.debug("BeaconWebService", "locateMapWithBeacons, report: %d/%d", max, beacons.size());

        RequestParams params = new RequestParams();
        params.put("beacons", buf.toString());
        params.add("only[]", "id");
        params.add("only[]", "width");
        params.add("only[]", "height");
        params.add("only[]", "real_width");
        params.add("only[]", "real_height");
        Logger.debug("BeaconWebService", "params: %s", params.toString());
        httpClient.request(mapServerUrl + "/maps.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null) {
                    Logger.warn("BeaconWebService", "locateMapWithBeacons, response null");
                    callback.onResult(null);
                } else {
                    try {
                        JSONArray maps = response.getJSONArray("maps");
                        if (maps != null) {
                            // Anything other than exactly one map reports null, so a scan matching
                            // two floors gives no map.
                            if (maps.length() != 1) {
                                Logger.warn("BeaconWebService", "locateMapWithBeacons, total maps: %d", maps.length());
                                callback.onResult(null);
                                return;
                            }
                            JSONObject mapInfo = maps.getJSONObject(0);
                            // Scale is real width per map unit: real_width 40.0 over width 800
                            // gives 0.05, which BeaconLocator divides distances by.
                            callback
                                    .onResult(new MapInfo(mapInfo.getLong("id"), mapInfo.getInt("width"), mapInfo
                                            .getInt("height"), (float) mapInfo.getDouble("real_width")
                                            / mapInfo.getInt("width")));
                            Logger.debug("BeaconWebService", "locateMapWithBeacons success, " + mapInfo.toString());
                        } else {
                            Logger.warn("BeaconWebService", "locateMapWithBeacons, maps null");
                            callback.onResult(null);
                        }
                    } catch (JSONException e) {
                        Logger.error("BeaconWebService", e.toString());
                        callback.onResult(null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.warn("BeaconWebService", "locateMapWithBeacons failure, " + errorResponse);
                callback.onResult(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.warn("BeaconWebService", "locateMapWithBeacons failure, " + responseString);
                callback.onResult(null);
            }
        });
    }

    /**
     * A null list signals failure; a list, possibly empty, signals success.
     */
    public interface BeaconListCallback {
        public void onResult(List<Beacon> beacons);
    }

    /**
     * Null signals failure or no single matching map.
     */
    public interface MapInfoCallback {
        public void onResult(MapInfo map);
    }

}
