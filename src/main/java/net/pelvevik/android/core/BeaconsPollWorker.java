/*
 * A WorkManager job that fetches the beacon list from the core's API, wraps it in Beacons, saves
 * it, passes it to transferConfig and then fires a poll event, in that order. A missing singleton
 * or a null list reports failure before anything is stored or any event fires.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;

public final class BeaconsPollWorker extends Worker {
    public BeaconsPollWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null)
            return ListenableWorker.Result.failure();
        List<Beacon> beaconList = pelveVik.getCore().getApi().getBeacons();
        // An empty but non-null list still goes through save, transfer and the poll event.
        if (beaconList != null) {
            Beacons beacons = new Beacons(beaconList);
            pelveVik.getCore().save(beacons);
            pelveVik.getCore().transferConfig(beacons);
            pelveVik.getCore().getEventManager().eventTrigger(EventType.POLL);
            return ListenableWorker.Result.success();
        } else {
            return ListenableWorker.Result.failure();
        }
    }
}
