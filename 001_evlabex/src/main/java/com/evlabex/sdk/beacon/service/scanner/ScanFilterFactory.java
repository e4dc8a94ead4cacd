/*
 * Builds Android BLE scan filters that match beacon advertisements by their manufacturer-specific
 * data. For each layout, and each manufacturer id it lists, the layout's type code is placed into
 * a data array and a mask array whose indexes start after the two-byte company identifier. Only
 * the type-code bytes are masked. createScanFilters wraps each data and mask pair in a ScanFilter.
 */
package com.evlabex.sdk.beacon.service.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;

import com.evlabex.sdk.beacon.BeaconLayout;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class ScanFilterFactory {

    class ManufacturerFilter {
        public int manufacturerId;
        public byte[] data;
        public byte[] mask;
    }

    public List<ManufacturerFilter> createManufacturerFilters(BeaconLayout pattern) {
        List<ManufacturerFilter> filters = new ArrayList<ManufacturerFilter>();

        for (int manufacturerId: pattern.getManufacturerIds()) {
            long manufacturerData = pattern.getMatchingTypeCode();
            int startIndex = pattern.getMatchingTypeCodeStartOffset();
            int endIndex = pattern.getMatchingTypeCodeEndOffset();

            // Manufacturer data starts after the two-byte company identifier
            byte[] data = new byte[endIndex + 1 - 2];
            byte[] mask = new byte[endIndex + 1 - 2];

            // The value is split into exactly as many bytes as the matched range spans, so i -
            // startIndex runs from 0 to its last byte; with startIndex 2 and endIndex 3, data and
            // valueBytes both have two bytes and data[0..1] = valueBytes[0..1].
            byte[] valueBytes = BeaconLayout.longToByteArray(manufacturerData, endIndex - startIndex + 1);
            // Layout offsets count the company identifier, so offset i maps to array slot i - 2.
            for (int i = 2; i <= endIndex; i++) {
                // Bytes before the matched range are left unmasked
                if (i < startIndex) {
                    data[i - 2] = 0;
                    mask[i - 2] = 0;
                }
                else {
                    data[i - 2] = valueBytes[i - startIndex];
                    // A mask byte of 0xFF requires every bit of that byte to match.
                    mask[i - 2] = (byte)-1;
                }
            }

            ManufacturerFilter filter = new ManufacturerFilter();
            filter.manufacturerId = manufacturerId;
            filter.data = data;
            filter.mask = mask;

            filters.add(filter);
        }
        return filters;
    }

    public List<ScanFilter> createScanFilters(List<BeaconLayout> matchers) {
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        for (BeaconLayout matcher: matchers) {
            for (ManufacturerFilter mFilter : createManufacturerFilters(matcher)) {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                // Data and mask are the same length, which setManufacturerData requires when a
                // mask is given.
                builder.setManufacturerData(mFilter.manufacturerId, mFilter.data, mFilter.mask);
                scanFilters.add(builder.build());
            }
        }
        return scanFilters;
    }
}
