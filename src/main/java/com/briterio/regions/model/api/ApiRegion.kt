package com.briterio.regions.model.api

import com.briterio.edition.model.database.entity.ItemLink
import com.google.gson.annotations.SerializedName

/**
 * A region as the API gives it: a geofence and/or a time frame, with the notifications sent on
 * entering and leaving it. Stored as a [com.briterio.regions.model.entity.GeoRegion].
 */
data class ApiRegion(
    val id: Int? = null,
    val name: String? = null,
    val type: String? = null,
    val priority: Int? = null,
    val published: Boolean? = null,
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("sns_topic") val snsTopic: String? = null,
    val geofence: ApiGeofence? = null,
    @SerializedName("on_enter_message") val onEnterMessage: ApiRegionMessage? = null,
    @SerializedName("on_exit_message") val onExitMessage: ApiRegionMessage? = null
)

/**
 * A region's notification: how often it is sent (GeoRegion.FREQ_*), its texts and where it leads.
 */
data class ApiRegionMessage(
    val frequency: String? = null,
    val title: String? = null,
    val body: String? = null,
    val link: ItemLink? = null
)
