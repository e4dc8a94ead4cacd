/*
 * Drives BeaconLocator end to end against a MapServer started from the stubs data on a free local
 * port. Each test builds a fresh locator pointed at that server, with a listener that appends
 * every reported TargetStatus, adds beacons to BeaconAir by uuid, major, minor and signal
 * strength, then waits until scans and HTTP round trips have produced the expected statuses or log
 * lines. Positions are checked in map pixels from the layouts the server returns, and the server
 * stops after every test.
 */
package com.evlabex.loc.beacon.api;

import static com.evlabex.BeaconAir.UUID_1;
import static com.evlabex.BeaconAir.await;
import static com.evlabex.BeaconAir.logged;
import static com.evlabex.BeaconAir.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;

import com.evlabex.BeaconAir;
import com.evlabex.loc.beacon.model.Beacon;
import com.evlabex.loc.beacon.model.MapInfo;
import com.evlabex.loc.beacon.model.TargetStatus;
import com.evlabex.loc.beacon.util.BeaconWebService;
import com.evlabex.sdk.api.BeaconListener;
import com.evlabex.sdk.model.SimpleBeacon;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Positioning against the map server stand-in and its shipped maps. */
@RunWith(RobolectricTestRunner.class)
public class BeaconLocatorTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own air, server and result
     * lists.
     */
    private final BeaconAir air = new BeaconAir();
    private final HttpServer server;
    private final String serverUrl;
    private final List<TargetStatus> statuses = new ArrayList<>();
    private final BeaconLocator.TargetListener target = statuses::add;
    private final List<Object> results = new ArrayList<>();
    private BeaconLocator locator;

    public BeaconLocatorTest() throws Exception {
        // The relative path resolves against the working directory, so the tests expect to run
        // from the module folder; port 0 lets the system pick a free port.
        server = MapServer.start(Paths.get("../stubs/mapserver/maps.txt"), 0);
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops with no grace period, releasing the port before the next test starts its own
        // server.
        server.stop(0);
    }

    private BeaconLocator locator() {
        // Server and listener are set before any start or onMapChange, so the very first status
        // lands in statuses.
        locator = new BeaconLocator(air.app);
        locator.setMapServer(serverUrl);
        locator.registerListener(target);
        return locator;
    }

    private static SimpleBeacon beacon(int major, int minor, double distance) {
        return new SimpleBeacon(UUID_1, major, minor, distance, -59, -59, 0);
    }

    /** Runs one scan cycle, then waits for what it asks of the map server. */
    private boolean scanUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 1100 ms lets one scan cycle finish; await then allows for the HTTP round trip, and
        // callers assert its result.
        run(1100);
        return await(condition);
    }

    @Test
    public void checkAvailableAsksWhetherTheFloorHasBeacons() throws Exception {
        // checkAvailable is static, so the server address goes straight to BeaconWebService.
        BeaconWebService.setMapServer(serverUrl);
        BeaconLocator.checkAvailable(1, results::add);
        assertTrue(await(() -> results.size() == 1));
        BeaconLocator.checkAvailable(3, results::add);
        assertTrue(await(() -> results.size() == 2));
        assertEquals(Arrays.asList(true, false), results);

        // With the server down, the failed request still reaches the callback, as false.
        server.stop(0);
        BeaconLocator.checkAvailable(1, results::add);
        assertTrue(await(() -> results.size() == 3));
        assertEquals(false, results.get(2));
    }

    @Test
    public void oneBeaconPlacesTheTargetAtIt() throws Exception {
        air.add(UUID_1, 1, 1, -59);
        locator().start();
        assertTrue(scanUntil(() -> !statuses.isEmpty()));

        TargetStatus status = statuses.get(0);
        assertEquals(1, status.getMapId());
        assertEquals(new PointF(100, 100), status.getPosition());
        assertEquals(status.getPosition(), locator.requestTargetStatus().getPosition());
        assertEquals(1, locator.getBeaconMapInfo().getId());
        // Map 1's layout holds four beacons, yet only the one detected beacon is used to position.
        assertEquals(4, locator.getBeaconLayout().size());
        assertEquals(1, locator.getDetectedBeacons().size());
        assertEquals(1, locator.getTriBeacons().size());
    }

    @Test
    public void twoBeaconsPlaceTheTargetBetweenThemNearerTheNearer() throws Exception {
        air.add(UUID_1, 1, 1, -59); // 1 m
        air.add(UUID_1, 1, 2, -66); // 2.2 m
        locator().start();
        assertTrue(scanUntil(() -> !statuses.isEmpty()));

        // Distances round up before weighting, so 2.2 m counts as 3; with beacon 1_2 at (700,
        // 100), 100 + 600 × 1 / (1 + 3) gives x = 250.
        assertEquals(new PointF(250, 100), statuses.get(0).getPosition());
    }

    @Test
    public void threeBeaconsMakeATriangleThatIsNotObtuse() throws Exception {
        air.add(UUID_1, 1, 1, -66); // (100, 100), nearest
        air.add(UUID_1, 1, 2, -70); // (700, 100)
        air.add(UUID_1, 1, 4, -72); // (400, 100), in line with the first two: passed over
        air.add(UUID_1, 1, 3, -74); // (400, 500)
        locator().start();
        assertTrue(scanUntil(() -> !statuses.isEmpty()));

        // Beacon 1_4 would form a flat triangle with the first two, which isNotObtuseTriangle
        // rejects, so the farther 1_3 takes its place.
        assertEquals(3, locator.getTriBeacons().size());
        assertTrue(locator.getTriBeacons().containsKey(new PointF(400, 500)));
        assertFalse(locator.getTriBeacons().containsKey(new PointF(400, 100)));
        PointF position = statuses.get(0).getPosition();
        assertTrue(position.x > 100 && position.x < 700 && position.y > 100 && position.y < 500);
    }

    @Test
    public void nothingIsReportedBeforeStartNorAfterStop() throws Exception {
        air.add(UUID_1, 1, 1, -59);
        locator();
        // Without start, 5000 ms brings no detected beacon and no status.
        run(5000);
        assertTrue(locator.getDetectedBeacons().isEmpty());
        assertNull(locator.requestTargetStatus());

        locator.start();
        assertTrue(scanUntil(() -> !statuses.isEmpty()));
        locator.stop();
        // Cleared after stop so that any entry seen later must come from a scan after stop.
        locator.getDetectedBeacons().clear();
        run(5000);
        assertTrue(locator.getDetectedBeacons().isEmpty());
        assertEquals(1, statuses.size());
    }

    @Test
    public void onMapChangeFetchesTheLayoutAndLocates() throws Exception {
        // No scan runs here: onMapChange alone fetches map 2's two-beacon layout and places the
        // target at beacon 2_2's point.
        locator().onMapChange(new MapInfo(2, 600, 400, 0.05f), Arrays.asList(beacon(2, 2, 1)));
        assertTrue(await(() -> !statuses.isEmpty()));

        assertEquals(2, statuses.get(0).getMapId());
        assertEquals(new PointF(500, 200), statuses.get(0).getPosition());
        assertEquals(2, locator.getBeaconLayout().size());
    }

    @Test
    public void anotherMapIsAdoptedAfterThreeScansNameIt() throws Exception {
        locator().onMapChange(new MapInfo(1, 800, 600, 0.05f), Arrays.asList(beacon(1, 1, 1)));
        assertTrue(await(() -> !statuses.isEmpty()));
        air.add(UUID_1, 2, 1, -59);
        locator.start();

        // Each scan naming the other map raises the change counter; after two such scans the
        // target still reports map 1, and the third adopts map 2.
        assertTrue(scanUntil(() -> logged("BeaconLocator", "change counter: 1")));
        assertTrue(scanUntil(() -> logged("BeaconLocator", "change counter: 2")));
        assertEquals(1, locator.requestTargetStatus().getMapId());
        assertTrue(scanUntil(() -> statuses.size() == 2));
        assertEquals(2, statuses.get(1).getMapId());
        assertEquals(new PointF(300, 200), statuses.get(1).getPosition());
    }

    @Test
    public void aFailedLayoutFetchLeavesNoLayout() throws Exception {
        locator().onMapChange(new MapInfo(1, 800, 600, 0.05f), Arrays.asList(beacon(1, 1, 1)));
        assertTrue(await(() -> !statuses.isEmpty()));
        // The server does not serve paths under /missing, so the layout fetch for map 2 gets a
        // 404.
        locator.setMapServer(serverUrl + "/missing");
        locator.onMapChange(new MapInfo(2, 600, 400, 0.05f), Arrays.asList(beacon(2, 1, 1)));
        assertTrue(await(() -> logged("BeaconWebService", "getBeaconInfo failure")));

        // The failure clears map 1's layout rather than keeping it, and no status is left to
        // request.
        assertTrue(locator.getBeaconLayout().isEmpty());
        assertNull(locator.requestTargetStatus());
    }

    @Test
    public void responsesTheClientCannotUseGiveNullOrFalse() throws Exception {
        BeaconWebService.setMapServer(serverUrl);
        // Beacons of two maps, and of none.
        BeaconWebService.locateMapWithBeacons(Arrays.asList(beacon(1, 1, 1), beacon(2, 1, 1)), results::add);
        BeaconWebService.locateMapWithBeacons(Arrays.asList(beacon(9, 9, 1)), results::add);
        assertTrue(await(() -> results.size() == 2));
        // A plain-text 404 for each request.
        BeaconWebService.setMapServer(serverUrl + "/missing");
        BeaconWebService.checkBeaconLayout(1, results::add);
        assertTrue(await(() -> results.size() == 3));
        BeaconWebService.getBeaconInfo(1, (List<Beacon> layout) -> results.add(layout));
        assertTrue(await(() -> results.size() == 4));
        BeaconWebService.locateMapWithBeacons(Arrays.asList(beacon(1, 1, 1)), results::add);
        assertTrue(await(() -> results.size() == 5));

        // In call order: the two lookups, then the layout check as false, the layout as null and
        // the lookup as null.
        assertEquals(Arrays.asList(null, null, false, null, null), results);
    }

    @Test
    public void listenersScanIntervalDumpAndDestroy() throws Exception {
        air.add(UUID_1, 1, 1, -59);
        List<List<SimpleBeacon>> scans = new ArrayList<>();
        BeaconListener raw = scans::add;
        locator().addBeaconListener(raw);
        // A 2950 ms interval fits twice into 6000 ms but not three times, hence two raw scans.
        locator.setBeaconScanInterval(2950);
        locator.start();
        run(6000);
        assertEquals(2, scans.size());
        assertTrue(await(() -> locator.requestTargetStatus() != null));
        locator.dump();
        assertTrue(logged("BeaconLocator", "Beacon<" + UUID_1.toUpperCase() + "_1_1> @(100.0, 100.0)"));

        locator.removeBeaconListener(raw);
        locator.unRegisterListener(target);
        int reported = statuses.size();
        // With both listeners removed, onMapChange still moves the locator to map 2, but neither
        // list grows.
        locator.onMapChange(new MapInfo(2, 600, 400, 0.05f), Arrays.asList(beacon(2, 1, 1)));
        assertTrue(await(() -> locator.requestTargetStatus() != null && locator.requestTargetStatus().getMapId() == 2));
        run(3000);
        assertEquals(2, scans.size());
        assertEquals(reported, statuses.size());

        locator.destroy();
        // destroy unbinds exactly one service connection.
        assertEquals(1, shadowOf(air.app).getUnboundServiceConnections().size());
    }
}
