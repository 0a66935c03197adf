/*
 * Feeds GPS fixes into the core. start keeps the Core, looks up the system LocationManager and
 * registers this object for GPS updates delivered on the main looper. Each fix gets an observation
 * time from the core's time handler. It is then written as the latest latitude and longitude in
 * the monitoring info and recorded as a Position. stop unregisters the listener, and configuration
 * pushed through transferConfig is ignored.
 */
package net.pelvevik.android.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Transferable;

/**
 * Geo positioning: each GPS fix becomes the latest geo position of the core and a Position queued for sending.
 */
public final class GeoModule implements Module, LocationListener {
    private static final long INTERVAL_MS = 10000L;

    private Core core;
    private LocationManager locationManager;

    // The name that ActivePollWorker looks the geo module up by
    @Override
    public String getName() {
        return Surface.decode("");
    }

    @Override
    public void start(Core core) {
        // onLocationChanged reads core, so it has to be set before updates are requested and any
        // fix can arrive.
        this.core = core;
        locationManager = (LocationManager) core.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Asks for a fix roughly every INTERVAL_MS, which is 10 s, with a minimum distance of 0,
        // so no movement threshold filters fixes out. Callbacks run on the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f, this, Looper.getMainLooper());
    }

    @Override
    public void stop() {
        // Covers a stop that runs without an earlier start, when no manager has been fetched.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void transferConfig(Transferable config) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // The time comes from the fix's own elapsed-realtime stamp, not from when the callback
        // happens to run.
        long time = core.getTimeHandler().getObservationTime(location.getElapsedRealtimeNanos());
        core.getMonitoringInfo().setLatestLatLng(location.getLatitude(), location.getLongitude(), time);
        // Accuracy is rounded to whole units; for example, 12.6 becomes 13.
        core.record(new Position(time, location.getLatitude(), location.getLongitude(), null,
                Math.round(location.getAccuracy()), 0, location.getProvider()));
    }

    // Still abstract before API 29
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
