/*
 * A WorkManager job that, on each run, fires a poll event and then decides whether the active
 * session should end, by stopping the core's modules and its foreground service. It reads the
 * shared PelveVik singleton and its Core, and it reports failure if the singleton or the active
 * session is missing. A session older than a day always ends. Otherwise the choice depends on
 * whether the app is in the foreground and on which of the Beacon and Surface modules are
 * registered.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Surface;

public final class ActivePollWorker extends Worker {
    /**
     * Allowed beacon silence in milliseconds (two hours) when only the Beacon module is present;
     * shortTimeout, ten minutes, applies when both modules are present.
     */
    private final long longTimeout;
    private final long shortTimeout;

    public ActivePollWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        longTimeout = 7200000L;
        shortTimeout = 600000L;
    }

    @Override
    public ListenableWorker.Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            return ListenableWorker.Result.failure();
        }
        Core core = pelveVik.getCore();
        // The poll event fires before the session null check, so it is triggered even on runs that
        // then report failure.
        core.getEventManager().eventTrigger(EventType.POLL);
        SessionInfo active = core.getActive();
        if (active == null) {
            return ListenableWorker.Result.failure();
        }
        // Session age is measured with the core's time handler, while the beacon checks below use
        // the system clock; 86400000 ms is 24 hours.
        if (core.getTimeHandler().getCurrentTime() - active.getStartTime() > 86400000L) {
            core.stopModules();
            core.stopForegroundService();
            return ListenableWorker.Result.success();
        } else if (!active.isActive()) {
            core.stopModules();
            core.stopForegroundService();
        } else if (!core.isForeground()) {
            if (core.hasModule(Beacon.decode("")) && !core.hasModule(Surface.decode(""))) {
                long lastBeaconTimestamp = pelveVik.getCore().getBTLastSeen();
                // A zero last-seen time skips the timeout entirely, so the session is kept.
                if (lastBeaconTimestamp != 0L) {
                    if (System.currentTimeMillis() - lastBeaconTimestamp > longTimeout) {
                        core.stopModules();
                        core.stopForegroundService();
                    }
                }
            } else if (!core.hasModule(Beacon.decode("")) && core.hasModule(Surface.decode(""))) {
                if (!core.inGeoZone()) {
                    core.stopModules();
                    core.stopForegroundService();
                }
            } else if (core.hasModule(Beacon.decode("")) && core.hasModule(Surface.decode(""))) {
                long lastBeaconTimestamp = pelveVik.getCore().getBTLastSeen();
                // With both modules, ending needs beacon silence over ten minutes and being
                // outside the geo zone. A zero last-seen time is not special-cased here, so it
                // counts as silence far longer than the timeout.
                if ((System.currentTimeMillis() - lastBeaconTimestamp > shortTimeout) && (!core.inGeoZone())) {
                    core.stopModules();
                    core.stopForegroundService();
                }
            }
        }
        // Runs that stop an inactive or idle session still fall through to success; only the
        // 24-hour branch returns early.
        return ListenableWorker.Result.success();
    }
}
