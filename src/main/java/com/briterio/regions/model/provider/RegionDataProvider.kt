package com.briterio.regions.model.provider

import com.briterio.regions.model.api.ApiRegion
import com.briterio.regions.model.entity.GeoRegion

/**
 * Builds a fresh entity from the API data. Only the sent flags and the activation state come from
 * the stored region with the same id, so they survive a refresh.
 */
fun ApiRegion.asGeoRegion(activatedRegions: List<GeoRegion>): GeoRegion {
    // If several stored regions share the id, the first wins. With no match, all three flags
    // default to false.
    val dbRegion = activatedRegions.find { dbRegion -> dbRegion.id == this.id }
    val geofence = this.geofence
    val onEnterMessage = this.onEnterMessage
    val onExitMessage = this.onExitMessage

    // A missing priority keeps the default 0. A missing published becomes false, which blocks
    // activation.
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
