/*
 * Stores one region as a database entity and decides whether its geofence should be registered.
 * shouldBeActivated combines the type, the published flag, the geofence fields and the date window
 * from isWithinTimeConstraints, which parses the ISO 8601 start and end strings on every call.
 * isGeofenceEquals lets a caller tell whether a registered region still matches a newer copy, and
 * gmsId builds the geofence request id that adding and removing must share.
 */
package com.briterio.regions.model.entity

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.type.ISO8601Date
import com.briterio.edition.model.database.entity.ItemLink
import com.briterio.regions.model.repository.GeoRegionRepository
import java.util.Calendar

/**
 * Regions make it possible to send automatic or scheduled notifications based on users location.
 * Regions conditions can be a geofence location and/or a time frame.
 */
@Entity(repositoryClass = GeoRegionRepository::class)
class GeoRegion : BaseEntity
{
    // Values meant for onEnterMsgFrequency and onExitMsgFrequency; nothing in this class checks
    // them.
    companion object {
        const val FREQ_ALWAYS = "always"
        const val FREQ_NEVER = "never"
        const val FREQ_ONCE = "once"
    }

    @PrimaryKey
    @Column
    @JvmField var id: Int? = null

    // Fields

    @Column var name: String? = null
    @Column var priority: Int = 0
    @Column var published: Boolean = false
    @Column var startDate: String? = null
    @Column var endDate: String? = null
    @Column var snsTopic: String? = null
    @Column var type: String? = null

    // All three must be non-null for shouldBeActivated to pass; the provider treats the radius as
    // metres.
    @Column var geofenceLat: Double? = null
    @Column var geofenceLng: Double? = null
    @Column var geofenceRadius: Int? = null
    @Column var onEnterMsgFrequency: String? = null    // One of FREQ_*
    @Column var onEnterMsgTitle: String? = null
    @Column var onEnterMsgBody: String? = null
    @Column var onEnterMsgLink: ItemLink? = null
    @Column var onExitMsgFrequency: String? = null     // One of FREQ_*
    @Column var onExitMsgTitle: String? = null
    @Column var onExitMsgBody: String? = null
    @Column var onExitMsgLink: ItemLink? = null

    // Local state rather than API data: asGeoRegion copies these from the stored activated copy so
    // a sync does not reset them.
    @Column var hasSentEnterNotification: Boolean = false
    @Column var hasSentExitNotification: Boolean = false
    @Column var isActivated: Boolean = false

    // Status

    fun isGeofenceEquals(region: GeoRegion): Boolean {
        // Name, priority and message fields are left out, so a change to them alone still counts
        // as equal and keeps the existing geofence.
        return (this.id == region.id &&
                this.geofenceLat == region.geofenceLat &&
                this.geofenceLng == region.geofenceLng &&
                this.geofenceRadius == region.geofenceRadius &&
                this.published == region.published &&
                this.type == region.type &&
                this.startDate == region.startDate &&
                this.endDate == region.endDate &&
                this.snsTopic == region.snsTopic)
    }

    fun shouldBeActivated(): Boolean {
        // The type must be exactly "geofence"; pre-enabling lets a region activate up to a day
        // before its start date.
        return type == "geofence" &&
                published &&
                geofenceLat != null &&
                geofenceLng != null &&
                geofenceRadius != null &&
                isWithinTimeConstraints(true)
    }

    fun isWithinTimeConstraints(allowPreEnabling: Boolean = false): Boolean {
        var start = startDate?.let { ISO8601Date.ISO8601.toCalendar(it) }
        val end = endDate?.let { ISO8601Date.ISO8601.toCalendar(it) }
        val now = Calendar.getInstance()

        // Example: a start at noon on the 10th moves to noon on the 9th, so the check already
        // passes at 13:00 on the 9th.
        if (allowPreEnabling) start?.add(Calendar.DAY_OF_YEAR, -1)

        // A missing start or end date leaves that side open. Both bounds are exclusive.
        return (start?.before(now) ?: true) && (end?.after(now) ?: true)
    }

    // A null id gives the text "null" after the underscore.
    val gmsId: String
        get() = "${this.type}_${this.id}"

    // Returns the text "null" when id is unset.
    override fun getId(): String {
        return this.id.toString()
    }
}
