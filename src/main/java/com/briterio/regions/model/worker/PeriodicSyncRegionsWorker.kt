/*
 * WorkManager calls doWork on a background thread; it runs RegionDataProvider.sync and maps the
 * returned flag to the work's result.
 */
package com.briterio.regions.model.worker

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.briterio.base.model.provider.DataProviders
import com.briterio.regions.model.provider.RegionDataProvider

/**
 * Re-runs the region sync in the background, so geofences follow the API while the app is not
 * opened.
 */
class PeriodicSyncRegionsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val synced = DataProviders.from(applicationContext).get(RegionDataProvider::class.java).sync()
        // retry asks WorkManager to run the work again later, under its backoff policy.
        return if (synced) Result.success() else Result.retry()
    }
}
