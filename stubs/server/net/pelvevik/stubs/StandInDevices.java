/*
 * Stand-in for the device the positioning SDK reads (net.pelvevik): a GPS receiver. The SDK reads the platform's
 * LocationManager; under Robolectric that is a shadow device, and this feeds it a fix at the given place.
 */
package net.pelvevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

public final class StandInDevices {
    private StandInDevices() {
    }

    /**
     * Unlike a receiver's fix, the location sets no altitude, speed or bearing, so their
     * has-methods give false.
     */
    public static void gpsFix(Context context, double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
