/*
 * Holds a beacon format's layout: the manufacturer ids to look under, the matching type code with
 * its offsets, the identifier offsets and the power offset. The fields are protected so that
 * BeaconParser can fill them from a layout string.
 */
package com.evlabex.sdk.beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a beacon format keeps its parts in a manufacturer's advertisement data. Offsets count from
 * the start of the manufacturer data, the two-byte company id included; both ends are included.
 */
public class BeaconLayout {

    /**
     * Apple's company id, under which iBeacon advertisements are sent.
     */
    protected int[] manufacturerIds = { 0x004C };
    protected long matchingTypeCode;
    protected int matchingTypeCodeStartOffset;
    protected int matchingTypeCodeEndOffset;
    /**
     * Start and end offset of each identifier, in order.
     */
    protected List<int[]> identifierOffsets = new ArrayList<int[]>();
    /**
     * -1 means there is no power byte, and the parser then reports a calibrated power of 0.
     */
    protected int powerOffset = -1;

    public int[] getManufacturerIds() {
        return manufacturerIds;
    }

    public long getMatchingTypeCode() {
        return matchingTypeCode;
    }

    public int getMatchingTypeCodeStartOffset() {
        return matchingTypeCodeStartOffset;
    }

    public int getMatchingTypeCodeEndOffset() {
        return matchingTypeCodeEndOffset;
    }

    /**
     * The low length bytes of value, most significant first.
     */
    public static byte[] longToByteArray(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // For value 0x0215 and length 2, i=0 shifts by 8 to give 0x02 and i=1 shifts by 0 to
            // give 0x15; the cast drops any higher bytes.
            bytes[i] = (byte) (value >> (8 * (length - 1 - i)));
        }
        return bytes;
    }
}
