/*
 * Test helper that plays the host. Its constructor creates the BeaconService, registers the
 * service's binder so that a bind from the app reaches it, and enables the Bluetooth adapter so
 * that startScan finds a scanner. Advertisements added through add become scan results of the
 * shadow scanner. run and await drive the main looper, on which the service's cycle runs.
 */
package com.evlabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.evlabex.sdk.beacon.service.BeaconService;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part in the tests: the beacon service bound as Android would, the radio switched on,
 * and iBeacon advertisements put in the air through Robolectric's Bluetooth shadows.
 */
public class BeaconAir {

    public static final String UUID_1 = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    public static final String UUID_2 = "5a4bcfce-174e-4bac-a814-092e77f6b7e5";
    /**
     * Written as the calibrated power byte of every iBeacon built here.
     */
    public static final int TX_POWER = -59;

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Counter that gives each scan result its own device address.
     */
    private int devices;

    public BeaconAir() {
        // Creating the service runs onCreate, which takes the manager for the test application.
        BeaconService service = Robolectric.setupService(BeaconService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                service.onBind(null));
        shadowOf(adapter).setEnabled(true);
    }

    /** Puts an iBeacon advertisement in the air, heard at rssi. */
    public void add(String uuid, int major, int minor, int rssi) {
        add(iBeacon(uuid, major, minor), rssi);
    }

    /** Puts an advertisement of that manufacturer data in the air. */
    public void add(byte[] manufacturerData, int rssi) {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult(manufacturerData, rssi));
    }

    /** iBeacon manufacturer data, company id first. */
    public static byte[] iBeacon(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        // Builds 25 bytes: the company id low byte first, type code 0x0215, 16 uuid bytes, then
        // major, minor and power. These match the layout offsets 2-3, 4-19, 20-21, 22-23 and 24.
        return ByteBuffer.allocate(25).put((byte) 0x4C).put((byte) 0).putShort((short) 0x0215)
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).putShort((short) major)
                .putShort((short) minor).put((byte) TX_POWER).array();
    }

    /** An advertisement of that manufacturer data from a device of its own. */
    public ScanResult scanResult(byte[] manufacturerData, int rssi) {
        // Builds a record with a flags structure (length 2, type 1) followed by the manufacturer
        // structure, whose length counts its type byte 0xFF, for 5 bytes plus the data.
        byte[] record = ByteBuffer.allocate(5 + manufacturerData.length).put(new byte[] { 2, 1, 6 })
                .put((byte) (manufacturerData.length + 1)).put((byte) 0xFF).put(manufacturerData).array();
        // The counter fills the last address byte, so no two results come from the same device.
        String address = String.format("00:11:22:33:44:%02X", devices++);
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /** Runs the main looper for that much of the clock. */
    public static void run(long millis) {
        // Advancing the looper clock runs the scan steps due in that time; for example, 1100 ms
        // completes one default scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs what arrives on the main looper, from the map server too, until the condition holds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 1000 rounds with a 15 ms sleep in each, so it gives up after at least about
        // 15 seconds and returns false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
        return condition.getAsBoolean();
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Substring match over every message logged under the tag.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
