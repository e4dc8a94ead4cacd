/*
 * Checks the pure rules that positioning rests on, with no scanning: how SimpleBeacon rounds a
 * distance, bands it for models and forms its id, which ids ModelLookup knows, how Trilateration
 * weighs one to three beacons, and how GeometryUtils measures points and sorts triangles. Every
 * case feeds fixed numbers and compares exact results.
 */
package com.evlabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.evlabex.loc.beacon.util.GeometryUtils;
import com.evlabex.loc.beacon.util.Trilateration;
import com.evlabex.sdk.model.SimpleBeacon;
import com.evlabex.sdk.util.ModelLookup;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that ranging and positioning rest on. */
@RunWith(RobolectricTestRunner.class)
public class PositioningRulesTest {

    private static SimpleBeacon at(double distance) {
        return new SimpleBeacon("abc", 1, 2, distance, -59, -70, 0);
    }

    @Test
    public void simpleBeaconsRoundDistancesIntoBandsAndOrderByTheRoundedDistance() {
        // 2.7 rounds up to 3, yet 0.0 gives 1 and -0.5 gives 0.
        assertEquals(1, at(0.0).getDistance());
        assertEquals(3, at(2.7).getDistance());
        assertEquals(0, at(-0.5).getDistance());
        // Paired by index with the distances below: -0.5 falls in band 0, 5.0 in 5.5, 14.9 in 12.5
        // and 15.0 in 16.
        float[] bands = { 0, 1, 3, 5.5f, 8.5f, 12.5f, 16 };
        double[] distances = { -0.5, 1.9, 3.9, 5.0, 9.9, 14.9, 15.0 };
        for (int i = 0; i < bands.length; i++) {
            assertEquals(bands[i], at(distances[i]).getModelDistance(), 0);
        }
        // 2.1 and 2.9 both round to 3, so ordering sees them as equal.
        assertEquals(0, at(2.1).compareTo(at(2.9)));
        assertTrue(at(1.5).compareTo(at(2.5)) < 0);
        assertEquals("ABC_1_2", at(1).getId());
    }

    @Test
    public void modelLookupKnowsOnlyTheBeaconsInItsTable() {
        assertEquals(101, ModelLookup.getModelId("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6_1_1"));
        assertTrue(ModelLookup.getModelId("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6_9_9") < 0);
    }

    @Test
    public void trilaterationWeighsOneTwoAndThreeBeacons() {
        assertNull(Trilateration.trilaterate(null));
        assertNull(Trilateration.trilaterate(new HashMap<PointF, Float>()));

        // Re-putting (10, 0) below changes its distance but keeps its place in the LinkedHashMap,
        // so the first three beacons stay the same three.
        Map<PointF, Float> beacons = new LinkedHashMap<>();
        beacons.put(new PointF(0, 0), 1f);
        assertEquals(new PointF(0, 0), Trilateration.trilaterate(beacons));
        beacons.put(new PointF(10, 0), 3f);
        // 2.5 lies a quarter of the way from (0, 0) to (10, 0), the nearer beacon's share 1 / (1 +
        // 3) of the summed distances.
        assertEquals(new PointF(2.5f, 0), Trilateration.trilaterate(beacons));

        beacons.put(new PointF(10, 0), 1f);
        beacons.put(new PointF(0, 10), 3f);
        PointF three = Trilateration.trilaterate(beacons);
        assertEquals(3f, three.x, 1e-4);
        assertEquals(1f, three.y, 1e-4);
        // A fourth beacon is not used.
        beacons.put(new PointF(50, 50), 1f);
        assertEquals(three, Trilateration.trilaterate(beacons));
    }

    @Test
    public void geometryMeasuresDistancesAndTellsObtuseTriangles() {
        assertEquals(5f, GeometryUtils.distance(new PointF(1, 1), new PointF(4, 5)), 1e-6);
        // A null point yields 0 instead of an exception.
        assertEquals(0f, GeometryUtils.distance(null, new PointF(4, 5)), 0);

        // 36 exceeds 9 + 16, so the triangle is obtuse whichever argument holds the longest side;
        // 300, 300, 600 is flat and also fails.
        assertFalse(GeometryUtils.isNotObtuseTriangle(3, 4, 6));
        assertFalse(GeometryUtils.isNotObtuseTriangle(6, 3, 4));
        assertFalse(GeometryUtils.isNotObtuseTriangle(300, 300, 600));
        // 3-4-5 is a right triangle and passes, so right angles count as not obtuse; 6, 5, 4
        // passes since 36 is under 25 + 16.
        assertTrue(GeometryUtils.isNotObtuseTriangle(3, 4, 5));
        assertTrue(GeometryUtils.isNotObtuseTriangle(5, 4, 3));
        assertTrue(GeometryUtils.isNotObtuseTriangle(6, 5, 4));
        assertTrue(GeometryUtils.isNotObtuseTriangle(5, 6, 4));
    }
}
