package net.pelvevik.android.core;

import android.os.SystemClock;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.pelvevik.android.core.modules.BeaconBatteryLevel;

/**
 * Keeps an offset that aligns the device clock with the time reported by the API.
 */
public final class TimeHandler {
    private static final long TOLERANCE_MS = 4000; //Tolerance before changing offset (in ms)

    private final SimpleDateFormat dateFormat = new SimpleDateFormat(BeaconBatteryLevel.decode(""));

    //Offset added to the elapsed realtime to get the current time.
    private long offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    public void processAPITime(String apiTime, long rtt) {
        try {
            long apiWholeTimeMs = dateFormat.parse(apiTime).getTime();
            long nonApiTimeMs = getCurrentTime();

            long diff = Math.abs(apiWholeTimeMs - nonApiTimeMs);
            if (diff > TOLERANCE_MS + (rtt / 2)) {
                // Set offset from received API time and half the round trip time
                offset = apiWholeTimeMs + (rtt / 2) - SystemClock.elapsedRealtime();
            }

        } catch (NullPointerException | ParseException e) {
            Log.e(ConfigurationBuilder.decode(""),
                    BeaconBatteryLevel.decode(""), e);
        }
    }

    // Current time in ms
    public long getCurrentTime() {
        return SystemClock.elapsedRealtime() + offset;
    }

    // Converts an elapsed realtime in nanoseconds to the current time base in ms
    public long getObservationTime(long nanos) {
        long difference = (SystemClock.elapsedRealtimeNanos() - nanos) / 1000000;
        return getCurrentTime() - difference;
    }
}
