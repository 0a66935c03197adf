/*
 * Downloads the region list page by page, stores the published regions, and keeps Play Services
 * geofences and SNS topic subscriptions in line with them. sync reschedules a periodic background
 * sync and reads the currently activated regions. Once paging completes, it writes the new regions
 * and hands the old and new lists to updateActivatedRegions. That method removes geofences for
 * regions that changed or vanished, adds geofences for newly eligible ones, and subscribes or
 * unsubscribes SNS topics based on the device's current location. registerGeofencesAfterReboot
 * reuses that path with an empty old list. onCreate must run before either, since it sets the
 * lateinit service, repository and clients.
 */
package com.briterio.regions.model.provider

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import co.selrania.android.orm.type.ISO8601Date
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService
import com.briterio.base.CoreApp
import com.briterio.base.model.api.Api
import com.briterio.base.model.api.ApiResult
import com.briterio.base.model.api.PagedCall
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.regions.model.api.ApiRegion
import com.briterio.regions.model.api.RegionService
import com.briterio.regions.model.entity.GeoRegion
import com.briterio.regions.model.receiver.GeoRegionReceiver
import com.briterio.regions.model.repository.GeoRegionRepository
import com.briterio.regions.model.worker.PeriodicSyncRegionsWorker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Maps an API region to an entity, taking the three local status flags from the stored activated
 * region with the same id, or false when there is none.
 */
fun ApiRegion.asGeoRegion(activatedRegions: List<GeoRegion>): GeoRegion {
    val dbRegion = activatedRegions.find { dbRegion -> dbRegion.id == this.id }
    val geofence = this.geofence
    val onEnterMessage = this.onEnterMessage
    val onExitMessage = this.onExitMessage

    return GeoRegion().also {
        //id
        it.id = this.id
        //name
        it.name = this.name
        //type
        it.type = this.type
        //priority
        it.priority = this.priority ?: it.priority
        //published
        it.published = this.published ?: false
        //startDate
        it.startDate = this.startDate
        //endDate
        it.endDate = this.endDate
        //snsTopic
        it.snsTopic = this.snsTopic
        //geofence.lat
        it.geofenceLat = geofence?.lat
        //geofence.lng
        it.geofenceLng = geofence?.lng
        //geofence.radius
        it.geofenceRadius = geofence?.radius
        //onEnterMsgFrequency
        it.onEnterMsgFrequency = onEnterMessage?.frequency
        //onEnterMsgTitle
        it.onEnterMsgTitle = onEnterMessage?.title
        //onEnterMsgBody
        it.onEnterMsgBody = onEnterMessage?.body
        //onEnterMsgLink
        it.onEnterMsgLink = onEnterMessage?.link
        //onExitMsgFrequency
        it.onExitMsgFrequency = onExitMessage?.frequency
        //onExitMsgTitle
        it.onExitMsgTitle = onExitMessage?.title
        //onExitMsgBody
        it.onExitMsgBody = onExitMessage?.body
        //onExitMsgLink
        it.onExitMsgLink = onExitMessage?.link
        //hasSentEnterNotification
        it.hasSentEnterNotification = dbRegion?.hasSentEnterNotification ?: false
        //hasSentExitNotification
        it.hasSentExitNotification = dbRegion?.hasSentExitNotification ?: false
        //isActivated
        it.isActivated = dbRegion?.isActivated ?: false
    }
}


class RegionDataProvider : DBDataProvider() {
    private lateinit var regionRepo: GeoRegionRepository
    private lateinit var regionService: RegionService
    private lateinit var geofencingClient: GeofencingClient
    private lateinit var locationProvider: FusedLocationProviderClient
    /**
     * Shared by every periodic sync request so earlier ones can be cancelled before a new one is
     * queued.
     */
    private val tagRegions = "sync_georegions"

    override fun onCreate(context: Context) {
        super.onCreate(context)
        regionService = Api.get(context).create(RegionService::class.java)
        regionRepo = getRepository(GeoRegion::class.java) as GeoRegionRepository
        geofencingClient = LocationServices.getGeofencingClient(context)
        locationProvider = LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Returns false only if an exception escapes start, after logging it.
     */
    fun sync(): Boolean {
        // Runs on every sync, and because setupPeriodicSync cancels by tag first, each call
        // restarts the schedule with a fresh six-hour initial delay.
        setupPeriodicSync()

        val festival = Api.festival(context)
        val edition = Api.edition(context)
        val childEdition = Api.childEdition(context)
        // Read before anything is written, so this snapshot is the old state that
        // updateActivatedRegions compares against and the source of the flags asGeoRegion keeps.
        val activatedRegions = regionRepo.getActivatedRegions()

        try {
            val apiRegions = arrayListOf<ApiRegion>()
            object : PagedCall<ApiRegion>() {
                override fun onCall(page: Int): Call<ApiResult<ApiRegion>> {
                    return regionService.getRegions(festival, edition, childEdition, page)
                }

                override fun onReceivedObject(region: ApiRegion, latestLocalChangeDate: Calendar?): Boolean {
                    // A region already collected, by ApiRegion equality, is not added a second
                    // time.
                    if (apiRegions.contains(region)) {
                        return true
                    }
                    apiRegions.add(region)
                    return false
                }

                override fun onFailure(page: Int, error: Exception) {
                    super.onFailure(page, error)
                    // Clearing the partial list keeps a failed download from being written as if
                    // it were complete.
                    apiRegions.clear()
                }

                override fun onCompleted() {
                    super.onCompleted()
                    // Runs before addOrReplace, so the regions saved by this sync are written
                    // after the deletion.
                    regionRepo.deleteInactiveRegions()

                    // Unpublished regions, including those with a null flag, are neither stored
                    // nor passed on, so an activated region that becomes unpublished counts as
                    // gone from the API.
                    val geoRegions =  apiRegions
                        .filter { it.published == true }
                        .map { it.asGeoRegion(activatedRegions) }

                    geoRegions.forEach { regionRepo.addOrReplace(it) }
                    updateActivatedRegions(activatedRegions, geoRegions)
                }
            }.start(context, ApiRegion::class.java, "regions")

        } catch (error: Exception) {
            ServiceProvider.get(CrashLoggingService::class.java).logException(error)
            return false
        }

        return true
    }

    /**
     * Runs every 18 hours with a 6-hour flex window, only on a connected network and when the
     * battery is not low.
     */
    private fun setupPeriodicSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()

        val workManager = WorkManager.getInstance(context)
        // Cancelling by tag first keeps repeated calls from stacking up requests.
        workManager.cancelAllWorkByTag(tagRegions)

        val request = PeriodicWorkRequest.Builder(PeriodicSyncRegionsWorker::class.java, 18, TimeUnit.HOURS, 6, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setInitialDelay(6, TimeUnit.HOURS)
            .addTag(tagRegions)
            .build()

        workManager.enqueue(request)
    }

    /**
     * Returns early when the georegions module is missing or the location permission checks below
     * fail; otherwise it works through removal, addition, then subscription by location.
     */
    private fun updateActivatedRegions(
        activatedRegions: List<GeoRegion>,
        apiGeoRegions: List<GeoRegion>
    ) {
        val app = CoreApp.from(context)
        if (!app.hasModule("com.briterio.georegions")) return
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        // Regions that are no longer on the API get their geofence removed and are unsubscribed
        val regionsNoLongerOnApi = activatedRegions.filter { activatedRegion ->
            apiGeoRegions.none { apiRegion -> apiRegion.isGeofenceEquals(activatedRegion) }
        }

        val snsManager = app.amazonSnsManager
        // Listed once and reused inside the removal callback, so that callback sees subscriptions
        // as of this call.
        val snsSubscriptions = snsManager.listSubscriptions()

        if (regionsNoLongerOnApi.isNotEmpty()) {
            // Geofences are removed by gmsId; stored flags and subscriptions change only after
            // removal succeeds, and a failure leaves them as they were.
            geofencingClient.removeGeofences(regionsNoLongerOnApi.map { it.gmsId })
                .addOnSuccessListener {
                    regionRepo.setActivated(regionsNoLongerOnApi, false)

                    for (region in regionsNoLongerOnApi) {
                        val subscription = snsSubscriptions
                            .firstOrNull { it.topicArn == region.snsTopic }

                        if (subscription != null) {
                            snsManager.unsubscribeSingle(subscription.subscriptionArn)
                        }
                    }
                }
                .addOnFailureListener { exception -> /* Something went wrong while trying to unregister */ }
        }

        // New Geo Regions that should be activated get a geofence
        val newRegions = apiGeoRegions.filter { apiRegion ->
            apiRegion.shouldBeActivated() && activatedRegions.none{ activeRegion ->
                activeRegion.isGeofenceEquals(apiRegion)
            }
        }

        // Expiry is the time left until endDate, or never when there is none. Example: an endDate
        // two hours away gives 7,200,000 ms.
        val geofences = newRegions.map {
            val endTime = it.endDate?.let { date ->
                ISO8601Date.ISO8601.toCalendar(date).timeInMillis
            }

            val duration = if (endTime != null) endTime - System.currentTimeMillis() else Geofence.NEVER_EXPIRE

            // The non-null assertions hold because shouldBeActivated required all three geofence
            // fields; enter and exit both go to the same receiver.
            Geofence.Builder()
                .setRequestId(it.gmsId)
                .setCircularRegion(it.geofenceLat!!, it.geofenceLng!!, it.geofenceRadius!!.toFloat())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(duration)
                .build()
        }

        // Android 12 and above require an explicit mutability flag; mutable lets the geofencing
        // service add the event data to the intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else PendingIntent.FLAG_UPDATE_CURRENT

        // Request code 0 with the same receiver intent on every call, so together with
        // FLAG_UPDATE_CURRENT all geofences share one PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, GeoRegionReceiver::class.java),
            flags
        )

        if (newRegions.isNotEmpty()) {
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build()

            geofencingClient.addGeofences(request, pendingIntent)
                .addOnSuccessListener {
                    // Regions are marked activated only after registration succeeds, so a failed
                    // add leaves them unmarked.
                    regionRepo.setActivated(newRegions, true)
                }
                .addOnFailureListener { exception -> /* Something went wrong */ }
        }

        // Checks the position once against the regions activated before this call, not the newly
        // added ones; after a reboot that list is empty, so no subscription changes here.
        locationProvider.getCurrentLocation(
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
            CancellationTokenSource().token
        ).addOnSuccessListener { location: Location? ->
            if (location == null) return@addOnSuccessListener
            activatedRegions.forEach { region ->
                val loc = Location("").apply {
                    latitude = region.geofenceLat!!
                    longitude = region.geofenceLng!!
                }
                val distanceTo = location.distanceTo(loc)
                // Distance is in metres and the boundary counts as inside. Example: with radius
                // 200, a distance of 150 subscribes to the topic if no subscription exists, and
                // 250 removes an existing one.
                if (distanceTo <= region.geofenceRadius!!) {
                    region.snsTopic?.let {
                        // Listing and subscribing run on the IO dispatcher rather than in the
                        // success callback itself.
                        CoroutineScope(Dispatchers.IO).launch {
                            val subscription =
                                snsManager.listSubscriptions().firstOrNull { subscription ->
                                    subscription.topicArn == it
                                }

                            if (subscription == null) snsManager.subscribe(it)
                        }

                    }
                } else {
                    region.snsTopic?.let {
                        val subscription =
                            snsManager.listSubscriptions().firstOrNull { subscription ->
                                subscription.topicArn == it
                            }
                        val arn = subscription?.subscriptionArn
                        if (arn != null) {
                            CoroutineScope(Dispatchers.IO).launch {
                                snsManager.unsubscribeSingle(arn)
                            }
                        }


                    }
                }
            }

        }.addOnFailureListener { exception -> /* Something went wrong */ }
    }

    /**
     * With an empty old list, every stored activated region that still passes shouldBeActivated
     * counts as new and is registered again, and nothing is removed.
     */
    fun registerGeofencesAfterReboot() {
        val activatedRegions = regionRepo.getActivatedRegions()
        updateActivatedRegions(
            activatedRegions = listOf(),
            apiGeoRegions = activatedRegions
        )
    }
}
