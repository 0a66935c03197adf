/*
 * Runs under WorkManager and reaches the SDK through its static instance: it downloads the zones,
 * hands them to Core.saveZones, and fires a POLL event.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.GeoZone;

/**
 * Fetches the geo zones that Core.inGeoZone checks, and stores them.
 */
public final class FetchWorker extends Worker {

    public FetchWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        final PelveVik instance = PelveVik.getInstance();
        if (instance == null) {
            // With no running SDK, as after stop, the run fails without any cloud call.
            return Result.failure();
        }
        final List<GeoZone> zones = instance.getCore().getApi().getGeoZones();
        if (zones == null) {
            // A null list fails the run and keeps the previous zones; an empty list is saved.
            return Result.failure();
        }
        instance.getCore().saveZones(zones);
        instance.getCore().getEventManager().eventTrigger(EventType.POLL);
        return Result.success();
    }
}
