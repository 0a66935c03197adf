/*
 * Periodic WorkManager job that fetches surfaces from the core's API. When a list arrives, it
 * stores the list, passes it on as configuration and fires a POLL event.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

/**
 * Polls the list of surfaces and hands it to the core.
 */
public final class SurfacePollWorker extends Worker {

    public SurfacePollWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        final PelveVik instance = PelveVik.getInstance();

        // Fails without calling the API when the PelveVik singleton does not exist.
        if (instance == null) {
            return Result.failure();
        }

        final List<Surface> surfaces =
                PelveVik.getInstance().getCore().getApi().getSurfaces();

        // A null list means the fetch returned nothing. Saving, config transfer and the event
        // happen only on success, in that order.
        if (surfaces == null) {
            return Result.failure();
        } else {
            instance.getCore().saveSurfaces(surfaces);
            instance.getCore().transferConfig(new Surfaces(surfaces));
            instance.getCore().getEventManager().eventTrigger(EventType.POLL);
            return Result.success();
        }
    }
}
