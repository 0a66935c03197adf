/*
 * Drives WorkManager periodic jobs. start records which optional jobs are wanted and enqueues the
 * settings, surfaces, send-data and active poll workers, adding the fetch and beacon workers when
 * their flags are set and cancelling work by tag otherwise. Each request is enqueued as unique
 * periodic work with REPLACE, so calling start again rebuilds the jobs instead of adding copies.
 * While started is true, setIntervalMinutes uses the remembered flags to re-run start; stopAll
 * clears that flag and cancels work by tag.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.events.EventTask;

/**
 * Schedules and cancels the periodic poll workers.
 */
final class PollScheduler {

    private boolean started = false;
    /**
     * Period for every worker except send-data. The default of 15 equals WorkManager's minimum
     * periodic interval, and the library raises shorter periods to that minimum.
     */
    private int intervalMinutes = 15;

    private final Context context;
    private boolean beaconsEnabled;
    private boolean fetchEnabled;

    public void setIntervalMinutes(int intervalMinutes) {
        // Reschedules only when already started and the value changes. With 15 set, calling it
        // with 30 stores 30 and re-runs start, so every interval-based request is rebuilt; calling
        // it with 15 again, or before start, only stores the value for the next start.
        if (started && intervalMinutes != this.intervalMinutes) {
            this.intervalMinutes = intervalMinutes;

            start(beaconsEnabled, fetchEnabled);
        } else {
            this.intervalMinutes = intervalMinutes;
        }
    }

    public PollScheduler(Context context) {
        this.context = context;
    }

    private void schedulePollSettings() {
        // The initial delay equals the period, so the first run comes one interval after
        // scheduling rather than at once.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SessionInfo.decode(""),
                ExistingPeriodicWorkPolicy.REPLACE,
                new PeriodicWorkRequest.Builder(SettingsPollWorker.class, intervalMinutes, TimeUnit.MINUTES).setInitialDelay(intervalMinutes, TimeUnit.MINUTES).addTag(EventTask.decode("")).build());
    }

    private void schedulePollSurfaces() {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SessionInfo.decode(""),
                ExistingPeriodicWorkPolicy.REPLACE,
                new PeriodicWorkRequest.Builder(SurfacePollWorker.class, intervalMinutes, TimeUnit.MINUTES).setInitialDelay(intervalMinutes, TimeUnit.MINUTES).addTag(EventTask.decode("")).build());
    }

    public void schedulePollActive() {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SessionInfo.decode(""),
                ExistingPeriodicWorkPolicy.REPLACE,
                new PeriodicWorkRequest.Builder(ActivePollWorker.class, intervalMinutes, TimeUnit.MINUTES).addTag(EventTask.decode("")).setInitialDelay(intervalMinutes, TimeUnit.MINUTES).build());
    }

    public void schedulePollBeacons() {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SessionInfo.decode(""),
                ExistingPeriodicWorkPolicy.REPLACE,
                new PeriodicWorkRequest.Builder(BeaconsPollWorker.class, intervalMinutes, TimeUnit.MINUTES).setInitialDelay(intervalMinutes, TimeUnit.MINUTES).addTag(EventTask.decode("")).build());
    }

    public void scheduleSendData() {
        // Period and initial delay are both fixed at 15 minutes, so setIntervalMinutes does not
        // change this job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SessionInfo.decode(""),
                ExistingPeriodicWorkPolicy.REPLACE,
                new PeriodicWorkRequest.Builder(SendDataWorker.class, 15, TimeUnit.MINUTES).addTag(EventTask.decode("")).setInitialDelay(15, TimeUnit.MINUTES).build());
    }

    private void scheduleFetch() {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SessionInfo.decode(""),
                ExistingPeriodicWorkPolicy.REPLACE,
                new PeriodicWorkRequest.Builder(FetchWorker.class, intervalMinutes, TimeUnit.MINUTES).setInitialDelay(intervalMinutes, TimeUnit.MINUTES).addTag(EventTask.decode("")).build());
    }

    public void start(boolean beaconsAndLocations, boolean fetch) {
        started = true;
        this.beaconsEnabled = beaconsAndLocations;
        this.fetchEnabled = fetch;

        schedulePollSettings();
        schedulePollSurfaces();

        if (fetch) {
            scheduleFetch();
        } else {
            WorkManager.getInstance(context).cancelAllWorkByTag(SessionInfo.decode(""));
        }

        if (beaconsAndLocations) {
            schedulePollBeacons();
        } else {
            WorkManager.getInstance(context).cancelAllWorkByTag(EventTask.decode(""));
        }

        scheduleSendData();
        schedulePollActive();
    }

    public void stopAll() {
        started = false;

        WorkManager.getInstance(context).cancelAllWorkByTag(SessionInfo.decode(""));
        WorkManager.getInstance(context).cancelAllWorkByTag(EventTask.decode(""));

        WorkManager.getInstance(context).cancelAllWorkByTag(SessionInfo.decode(""));
        WorkManager.getInstance(context).cancelAllWorkByTag(EventTask.decode(""));

        WorkManager.getInstance(context).cancelAllWorkByTag(SessionInfo.decode(""));
        WorkManager.getInstance(context).cancelAllWorkByTag(EventTask.decode(""));

    }
}
