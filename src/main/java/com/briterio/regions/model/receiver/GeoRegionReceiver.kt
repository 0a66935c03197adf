/*
 * Turns geofence broadcasts into region notifications. The stored regions whose ids match the
 * triggering geofences are loaded and checked against their time constraints. Each region's
 * frequency setting and sent flag decide whether to show the message for this transition. A shown
 * notification sets the sent flag, changes the region's SNS subscription, records an analytics
 * event and saves the region, so a once-only message is not shown again.
 */
package com.briterio.regions.model.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.Html

import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService

import com.briterio.base.AppNotificationManager
import com.briterio.base.CoreApp
import com.briterio.base.NOTIFICATION_SOURCE_REGION
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.database.DatabaseStorage
import com.briterio.regions.model.entity.GeoRegion
import com.briterio.regions.model.repository.GeoRegionRepository
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

class GeoRegionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // The cast assumes the storage hands back a GeoRegionRepository for GeoRegion; any other
        // type throws.
        val repository = DatabaseStorage.get(context).getRepository(GeoRegion::class.java) as GeoRegionRepository

        val event = GeofencingEvent.fromIntent(intent)

        // If there's an error, or we have no triggered geofences to handle. Abort.
        if (event.hasError() || event.geofenceTransition == -1) {
            // The error code is logged, and the broadcast is dropped before any region is looked
            // up.
            ServiceProvider.get(CrashLoggingService::class.java).log("GeofencingEvent error: ${event.errorCode}")
            return
        }

        // Each geofence request id is matched to stored regions, so an id with no stored region
        // simply adds nothing to the loop.
        val triggeredGeofences = event.triggeringGeofences.map { it.requestId }
        val regionsFound = repository.findRegionsByGmsIds(triggeredGeofences)

        val entered = event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
        val exited = event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT

        for (region in regionsFound) {

            // Check if dates and times are in the given constraints.
            if (!region.isWithinTimeConstraints()) continue

            // Any transition other than enter reads the exit fields.
            val frequency = if (entered) region.onEnterMsgFrequency else region.onExitMsgFrequency
            val title = if (entered) region.onEnterMsgTitle else region.onExitMsgTitle
            val body = if (entered) region.onEnterMsgBody else region.onExitMsgBody
            val link = if (entered) region.onEnterMsgLink else region.onExitMsgLink

            // For example, a region set to FREQ_ONCE shows its enter message on the first entry.
            // The flag set at the enter branch is then saved, so later entries give false. Unknown
            // frequency values also give false.
            val shouldSendNotification = when (frequency) {
                GeoRegion.FREQ_ALWAYS -> true
                GeoRegion.FREQ_ONCE -> {
                    if (entered) !region.hasSentEnterNotification else !region.hasSentExitNotification
                }
                GeoRegion.FREQ_NEVER -> false
                else -> false
            }

            // Handle notification
            if (shouldSendNotification) {

                // Send notification.
                AppNotificationManager(context).showPushNotification(
                        region.id.toString(),
                        title,
                        body?.let {
                            // A blank body is passed as null, and any other text is rendered from
                            // HTML.
                            if (it.isBlank()) null
                            else Html.fromHtml(it)
                        },
                        null,
                        link,
                        null,
                        NOTIFICATION_SOURCE_REGION,
                        region.name,
                        entered
                )

                // The subscribe and unsubscribe calls below run on new threads, so the receiver
                // does not wait for them.
                val snsManager = CoreApp.from(context).amazonSnsManager

                // Update region so that we can persist that we've sent an enter/exit notification.
                when {
                    // Only an enter or an exit transition changes a flag or the subscription. The
                    // region is still saved afterwards.
                    entered -> {
                        region.hasSentEnterNotification = true

                        // Subscribe to the region's SNS topic.
                        region.snsTopic?.also { topic ->
                            Thread { snsManager.subscribe(topic) }.start()
                        }

                        Analytics.getAnalytics().trackRegionOnEnter(region.id, region.name ?: "")
                    }

                    exited -> {
                        // The subscription list is fetched on the calling thread. The first entry
                        // whose topicArn equals snsTopic supplies the ARN to unsubscribe, and if
                        // nothing matches, nothing is unsubscribed.
                        region.hasSentExitNotification = true

                        // Unsubscribe SNS topic.
                        region.snsTopic?.let { topic ->
                            snsManager.listSubscriptions()
                                    // Find Arn.
                                    .firstOrNull { it.topicArn == topic }
                                    ?.subscriptionArn
                                    ?.also { arn ->
                                        Thread { snsManager.unsubscribeSingle(arn) }.start()
                                    }
                        }

                        // A missing region name is sent as an empty string, as on entry.
                        Analytics.getAnalytics().trackRegionOnExit(region.id, region.name ?: "")
                    }
                }

                // Save changes.
                repository.addOrReplace(region)
            }
        }
    }
}
