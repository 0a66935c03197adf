/*
 * Reads the oldest queued rows of four kinds from the database, sends each non-empty batch through
 * the cloud client, and deletes exactly the sequence numbers each send returns. Each kind is
 * handled on its own, so rows of one kind that were not acknowledged do not hold back the others.
 * Beacon last-seen times and battery levels come from the in-memory monitoring info and are sent
 * without any acknowledgement; nothing here clears them.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Step;

/**
 * Sends the queued measurements, at most 500 of a kind per run (the cloud client's limit), and removes those
 * the cloud acknowledged; the rest stay queued for the next run.
 */
public final class SendDataWorker extends Worker {
    private static final int BATCH = 500;

    public SendDataWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        final PelveVik instance = PelveVik.getInstance();
        // Without a running SDK there is no client or database to use.
        if (instance == null) {
            return Result.failure();
        }
        final CloudClient api = instance.getCore().getApi();
        final AppDatabaseWrapper database = instance.getCore().getDatabase();

        // Oldest first by sequence number: with 1200 positions queued, this run sends the 500
        // lowest, and the other 700 wait for later runs.
        List<Position> positions = database.positionDao().getOldest(BATCH);
        if (!positions.isEmpty()) {
            // Rows missing from the returned list stay queued and lead the next batch.
            database.positionDao().delete(api.sendPositions(positions));
        }
        List<BluetoothObservation> observations = database.bluetoothObservationDao().getOldest(BATCH);
        if (!observations.isEmpty()) {
            database.bluetoothObservationDao().delete(api.sendBluetoothObservations(observations));
        }
        List<Step> steps = database.stepDao().getOldest(BATCH);
        if (!steps.isEmpty()) {
            database.stepDao().delete(api.sendSteps(steps));
        }
        List<LogLine> logLines = database.logLineDao().getOldest(BATCH);
        if (!logLines.isEmpty()) {
            database.logLineDao().delete(api.sendLogLines(logLines));
        }

        final MonitoringInfo monitoringInfo = instance.getCore().getMonitoringInfo();
        List<BeaconLastSeen> lastSeen = monitoringInfo.getBeaconsLastSeen();
        // A null or empty list skips the call.
        if (lastSeen != null && !lastSeen.isEmpty()) {
            api.sendBeaconLastSeen(lastSeen);
        }
        List<BeaconBatteryLevel> batteryLevels = monitoringInfo.getBeaconBatteryLevels();
        if (batteryLevels != null && !batteryLevels.isEmpty()) {
            api.sendBatteryLevels(batteryLevels);
        }
        // Success is returned whatever the sends achieved; unsent rows wait for the next run
        // rather than a WorkManager retry.
        return Result.success();
    }
}
