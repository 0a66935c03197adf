/*
 * Fetches the settings through the running instance's cloud client, queues them for the database,
 * passes them to every module, and then fires a POLL event.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Settings;

/**
 * Polls the settings, then stores them and hands them to the modules.
 */
public final class SettingsPollWorker extends Worker {

    public SettingsPollWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        final PelveVik instance = PelveVik.getInstance();
        if (instance == null) {
            return Result.failure();
        }
        final Settings settings = instance.getCore().getApi().getSettings();
        if (settings == null) {
            // A null result fails the run, and the modules keep the settings they already had.
            return Result.failure();
        }
        // Only queues the write, so the modules get the new settings before the row is stored.
        instance.getCore().save(settings);
        instance.getCore().transferConfig(settings);
        instance.getCore().getEventManager().eventTrigger(EventType.POLL);
        return Result.success();
    }
}
