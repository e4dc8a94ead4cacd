/*
 * Checks BeaconParser and the scan filters built from it, using the same layout as BeaconAPI:
 * which layout strings are refused, which byte records parse into a Beacon, how Identifier parses
 * text, and which advertisements the filter lets through. Records come from BeaconAir.iBeacon and
 * are edited byte by byte to break one match at a time.
 */
package com.evlabex.sdk.beacon;

import static com.evlabex.BeaconAir.UUID_1;
import static com.evlabex.BeaconAir.iBeacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.ScanFilter;

import com.evlabex.BeaconAir;
import com.evlabex.sdk.beacon.service.scanner.ScanFilterFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconParserTest {

    /** BeaconAPI's layout. */
    private final BeaconParser parser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

    @Test
    public void layoutTermsThatDoNotParseAreRefused() {
        // Refused: a matcher with no value, an identifier with a value, an unknown letter, a term
        // with no end offset, and an empty term between commas.
        for (String layout : new String[] { "m:2-3", "i:4-19=01", "x:1-2", "i:4", "m:2-3=0215,,i:4-19" }) {
            try {
                new BeaconParser().setBeaconLayout(layout);
                throw new AssertionError("accepted " + layout);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void scanDataIsReadOnlyWithTheMatchingCodeAndEnoughBytes() {
        // 258 is over 255, so both bytes of the major field count.
        Beacon beacon = parser.fromScanData(iBeacon(UUID_1, 258, 3), -70);
        assertEquals(UUID_1, beacon.getUuid().toString());
        assertEquals(258, beacon.getMajor().toInt());
        assertEquals(3, beacon.getMinor().toInt());
        assertEquals(BeaconAir.TX_POWER, beacon.getTxPower());
        assertEquals(-70, beacon.getRssi());

        byte[] otherCode = iBeacon(UUID_1, 1, 1);
        // Byte 3 lies in the matcher bytes 2-3, so changing it makes the record fail to match and
        // parse to null.
        otherCode[3] = 0x16;
        assertNull(parser.fromScanData(otherCode, -70));
        // Cutting the record to 24 bytes drops byte 24, the power field, so it is too short and
        // gives null.
        assertNull(parser.fromScanData(Arrays.copyOf(iBeacon(UUID_1, 1, 1), 24), -70));
    }

    @Test
    public void identifiersParseUuidsInAnyCaseAndNumbers() {
        // Parsing ignores case, and toString gives back UUID_1's own form.
        assertEquals(Identifier.parse(UUID_1), Identifier.parse(UUID_1.toUpperCase()));
        assertEquals(UUID_1, Identifier.parse(UUID_1.toUpperCase()).toString());
        assertEquals("65535", Identifier.parse("65535").toString());
        // Refused: a uuid without dashes, 65536 past the 16-bit range, a negative number and a
        // non-number.
        for (String bad : new String[] { "2f234454cf6d4a0fadf2f4911ba9ffa6", "65536", "-1", "x" }) {
            try {
                Identifier.parse(bad);
                throw new AssertionError("parsed " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void scanFiltersPassIBeaconDataAndRefuseOtherData() {
        BeaconAir air = new BeaconAir();
        // One layout gives one filter.
        List<ScanFilter> filters = new ScanFilterFactory().createScanFilters(Collections.<BeaconLayout> singletonList(parser));
        assertEquals(1, filters.size());
        ScanFilter filter = filters.get(0);

        assertTrue(filter.matches(air.scanResult(iBeacon(UUID_1, 1, 1), -60)));
        byte[] otherCode = iBeacon(UUID_1, 1, 1);
        // Byte 2 is in the matcher, so the filter refuses the record; changing bytes 0-1, the
        // company id, is refused too.
        otherCode[2] = 0x10;
        assertFalse(filter.matches(air.scanResult(otherCode, -60)));
        byte[] otherCompany = iBeacon(UUID_1, 1, 1);
        otherCompany[0] = 0x18;
        otherCompany[1] = 0x01;
        assertFalse(filter.matches(air.scanResult(otherCompany, -60)));
    }
}
