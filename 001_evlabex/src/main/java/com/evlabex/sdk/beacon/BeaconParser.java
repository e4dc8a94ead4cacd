/*
 * Parses a layout string into BeaconLayout's fields and then turns manufacturer data into Beacons.
 * It checks that the data is long enough for every offset, compares the matching type code and
 * copies out each identifier's bytes. BeaconService calls fromScanData for each advertisement with
 * the company id already prepended.
 */
package com.evlabex.sdk.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads beacons out of manufacturer data by a layout such as "m:2-3=0215,i:4-19,i:20-21,p:24-24":
 * m the matching type code, i an identifier, p the calibrated power (a signed byte).
 */
public class BeaconParser extends BeaconLayout {

    /**
     * Group 1 is the term kind, groups 2 and 3 are the start and end offsets, and group 5 is the
     * hex value.
     */
    private static final Pattern TERM = Pattern.compile("([mip]):(\\d+)-(\\d+)(=([0-9a-fA-F]{1,16}))?");

    /**
     * Throws IllegalArgumentException on a term that doesn't parse.
     */
    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            Matcher m = TERM.matcher(term.trim());
            // Only m takes a value, and it must have one.
            if (!m.matches() || (m.group(1).equals("m") != (m.group(5) != null))) {
                throw new IllegalArgumentException("cannot parse beacon layout term: " + term);
            }
            int start = Integer.parseInt(m.group(2));
            int end = Integer.parseInt(m.group(3));
            if (m.group(1).equals("m")) {
                // A later m or p term overwrites an earlier one, while each i term adds one more
                // identifier in order.
                matchingTypeCode = Long.parseLong(m.group(5), 16);
                matchingTypeCodeStartOffset = start;
                matchingTypeCodeEndOffset = end;
            } else if (m.group(1).equals("i")) {
                identifierOffsets.add(new int[] { start, end });
            } else {
                powerOffset = start;
            }
        }
        return this;
    }

    /**
     * Returns null when the data is too short for the layout or its matching type code differs.
     */
    public Beacon fromScanData(byte[] data, int rssi) {
        // For "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24" the highest offset is 24, so the data
        // needs at least 25 bytes.
        int last = Math.max(matchingTypeCodeEndOffset, powerOffset);
        for (int[] offsets : identifierOffsets) {
            last = Math.max(last, offsets[1]);
        }
        if (data == null || data.length <= last) {
            return null;
        }
        byte[] code = longToByteArray(matchingTypeCode, matchingTypeCodeEndOffset - matchingTypeCodeStartOffset + 1);
        if (!Arrays.equals(code, Arrays.copyOfRange(data, matchingTypeCodeStartOffset, matchingTypeCodeEndOffset + 1))) {
            return null;
        }
        List<Identifier> identifiers = new ArrayList<Identifier>();
        for (int[] offsets : identifierOffsets) {
            identifiers.add(Identifier.fromBytes(data, offsets[0], offsets[1]));
        }
        // The power is read as a signed byte, so a stored power such as -59 comes back negative;
        // with no p term it is 0.
        return new Beacon(identifiers, rssi, powerOffset < 0 ? 0 : data[powerOffset]);
    }
}
