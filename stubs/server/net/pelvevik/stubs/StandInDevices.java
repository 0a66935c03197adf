/*
 * Stand-in for the devices the positioning SDK reads (net.pelvevik): a GPS receiver and an iBeacon in Bluetooth
 * range. The SDK reads the platform's LocationManager and BluetoothLeScanner; under Robolectric those are shadow
 * devices, and this feeds them: a fix at the given place, and an advertisement that the next scan finds.
 */
package net.pelvevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class StandInDevices {
    private StandInDevices() {
    }

    public static void gpsFix(Context context, double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    // Turns Bluetooth on and puts an iBeacon in range of the next scan
    public static void iBeaconInRange(Context context, UUID uuid, int major, int minor, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(iBeaconAdvertisement(context, uuid, major, minor, rssi));
    }

    // An iBeacon advertisement: Apple manufacturer data 0x02 0x15, proximity UUID, major, minor, measured power
    public static ScanResult iBeaconAdvertisement(Context context, UUID uuid, int major, int minor, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ByteBuffer frame = ByteBuffer.allocate(27)
                .put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(frame.array()), rssi, SystemClock.elapsedRealtimeNanos());
    }
}
