/*
 * A day of an edition. Its ISO 8601 start and end strings are parsed into epoch milliseconds each
 * time the millisecond properties are read.
 */
package com.briterio.edition.model.database.entity

import co.selrania.android.orm.type.ISO8601Date
import java.text.ParseException

/** A day of an edition, from [start_time] to [end_time] (ISO 8601). */
data class EditionDate(
    @JvmField var id: Int = 0,
    var name: String? = null,
    var start_time: String? = null,
    var end_time: String? = null,
    @JvmField var time_zone: String? = null,
    /** How tall the schedule draws an hour on this day (1 = the usual height). */
    var schedule_scale: Float? = null
) {
    /** 0 when the start is missing or unreadable. */
    val startMillis: Long get() = millis(start_time)

    /** 0 when the end is missing or unreadable. */
    val endMillis: Long get() = millis(end_time)

    /**
     * The string is parsed again on every read. A null or unparseable time gives 0, so a day with
     * no start_time reads as starting at the epoch.
     */
    private fun millis(time: String?): Long = try {
        if (time != null) ISO8601Date.ISO8601.toCalendar(time).timeInMillis else 0
    } catch (e: ParseException) {
        0
    }
}
