package com.briterio.performers.model.database.entity

import android.content.Context
import android.text.TextUtils
import android.text.format.DateFormat

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.ManyToOne
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.base.LazyEntity
import co.selrania.android.orm.type.ISO8601Date

import com.briterio.base.R
import com.briterio.performers.model.database.repository.PerformanceRepository

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

@Entity(repositoryClass = PerformanceRepository::class)
class Performance(): BaseEntity {

    // Internal variables.
    // ------------------------------------------------------------------------------------------------------------

    /** Internal backing field for the performance ID. */
    @Column @PrimaryKey @JvmField var id: Int = 0

	/**
	 * The performance ID.
	 *
	 * @see [PrimaryKey]
	 */
	override fun getId(): String = id.toString()


    /** The linked artist. */
	@ManyToOne(mappedBy = "artist_id") @Transient @JvmField var artist: LazyEntity<Artist>? = null

	/** The performed edition day. */
	@Column @JvmField var edition_day_id: String? = null

	/** The linked artist's ID. */
	@Column @JvmField var artist_id: String? = null

	/** The external ID of the performance. */
	@Column var external_id: String? = null

	@JvmField var is_placeholder: Boolean = false

	@Column @JvmField var name: String? = null

    @Column var priority: Int = 0

    /** The performing stage. */
	@ManyToOne(mappedBy = "stage_id") @Transient @JvmField var stage: LazyEntity<Stage>? = null

	/** The performing stage's ID. */
	@Column @JvmField var stage_id: String? = null

    var updated_at: String = ""

	@JvmField var deleted_at: String? = null

	@JvmField var published: Boolean = true

	@Column var show_in_line_up: Boolean = true

	@Column var show_in_schedule: Boolean = true

	@Column var show_in_calendar: Boolean = true

	@JvmField var show_in_intake: Boolean = true

	/** This is an ISO 8601 timestamp. e.g. 2000-01-01T20:00:00+0100 */
	@Column @JvmField var start_time: String? = null

	/** This is an ISO 8601 timestamp. e.g. 2000-01-01T20:00:00+0100 */
	@Column @JvmField var end_time: String? = null

	/** Type of the artist. */
	@Column var artist_type: String? = null

	
	// Public methods.
    // ------------------------------------------------------------------------------------------------------------

	val startTimeCal: Calendar?
		get() = getCal(this.start_time, null)




	/**
	 * Time zone can be passed as parameter.
	 */
	@JvmOverloads fun getFormattedTimingInfo(context: Context, timeZoneId: String? = null): String? {
		// In case if time zone will have sane value except of default time zone
		// we will need to show it in UI
		val hideEndTime = context.getString(R.string.hidePerformanceEndTimes) == "true"

		// When timeZoneId is given, the parsed instant is kept and only the zone it is shown in
		// changes.
		val startCal :Calendar? = getCal(start_time, timeZoneId)
		val endCal :Calendar? = getCal(end_time, timeZoneId)
		val firstTime: String? = getFormatted(context, startCal)
		val secondTime: String? = getFormatted(context, endCal)

		val toText = context.getString(R.string.general_separator_starttime_endtime)

		// A range needs both times. With only a start, the bare start is returned without a zone.
		// With no parsable start, the result is null.
		if (!TextUtils.isEmpty(firstTime) && !TextUtils.isEmpty(secondTime)) {
			// When the hidePerformanceEndTimes resource is "true", the end time is left out in
			// both the 24-hour and 12-hour branches.
			if (hideEndTime && DateFormat.is24HourFormat(context)) {
				//xx:xx (GMT+02:00)
				return (firstTime + " " + getFormattedTimeZone(startCal)).trim()
			} else if (DateFormat.is24HourFormat(context)) {
				//xx:xx - xx:xx (GMT+02:00)
				return (firstTime + toText + secondTime
					+ " " + getFormattedTimeZone(startCal)).trim()
			} else {
				if (hideEndTime) {
					//0x:xx am
					return (firstTime + " " + getFormattedTimeZone(startCal)).trim()
				} else {
					//0x:xx am - 0x:xx is (GMT+02:00)
					return (firstTime + " " + toText
						+ " " + secondTime
						+ " " + getFormattedTimeZone(startCal)).trim()
				}
			}
		} else if (!TextUtils.isEmpty(firstTime)) {
			return firstTime
		}
		return null
	}

	fun getFormattedStartTimingInfo(context: Context, timeZoneId: String?): String? {
		val startTime: String? = getFormatted(context, getCal(start_time, timeZoneId))
		if (!TextUtils.isEmpty(startTime)) {
			return startTime + " " + getFormattedTimeZone(timeZoneId)
		}
		return null
	}

	fun getFormattedTimeZone(timeZoneId: String?): String? {
		return getFormattedTimeZone(getCal(start_time, timeZoneId))
	}

	/**
	 * A null input or a ParseException both yield null, and the exception is swallowed.
	 */
	private fun getCal(iso8601Date: String?, timeZoneId: String?): Calendar? {
		var ret: Calendar? = null
		if (iso8601Date != null) {
			try {
				ret = ISO8601Date.ISO8601.toCalendar(iso8601Date)
				if (timeZoneId != null) {
					ret!!.timeZone = TimeZone.getTimeZone(timeZoneId)
				}
			} catch (e: ParseException) {
				//Ignore exception
			}
		}
		return ret
	}

	/**
	 * This is a localised AM/PM formatted time. Only hours and minutes are allowed.
	 */
	private fun getFormatted(context: Context?, calendar: Calendar?): String? {
		if (calendar == null) {
			return null
		}
		val datePattern: String
		// The pattern follows the device's 24-hour setting: 20:00 shows as "20:00" or as "08:00
		// PM", with a locale-dependent marker.
		if (DateFormat.is24HourFormat(context)) {
			datePattern = "HH:mm"
		} else {
			datePattern = "hh:mm a"
		}
		val dateFormat = SimpleDateFormat(datePattern)
		// The format uses the calendar's own zone, so a zone override from getCal shows in the
		// output.
		dateFormat.timeZone = calendar.timeZone
		return dateFormat.format(calendar.time)
	}

	/**
	 * Event important field is timezone,
	 * so it will be shown only if time zone is different to default time zone
	 */
	private fun getFormattedTimeZone(calendar: Calendar?): String? {
		if (calendar == null) {
			return null
		}
		// hasSameRules compares offsets and DST rules, not IDs, so another ID with identical rules
		// shows no zone. The empty string lets the callers' trim() remove the trailing space.
		if (calendar.timeZone.hasSameRules(TimeZone.getDefault())) {
			return ""
		}
		// The quotes make the parentheses literal around the zone name, giving for example
		// "(GMT+02:00)".
		val dateFormat = SimpleDateFormat("'('z')'")
		dateFormat.timeZone = calendar.timeZone
		return dateFormat.format(calendar.time)
	}



	// When a performance has no time or it can't be parsed, 0 is returned.
	
	/**
	 * Timestamp in milliseconds
	 */
	fun getStartMillis(): Long {
		try {
			// A missing or unparsable start gives 0.
			return if (this.start_time != null) ISO8601Date.ISO8601.toCalendar(this.start_time!!).timeInMillis else 0
		} catch (e: ParseException) {
			return 0
		}
	}

	/**
	 * Timestamp in milliseconds
	 */
	fun getEndMillis(): Long {
		try {
			return if (this.end_time != null) ISO8601Date.ISO8601.toCalendar(this.end_time!!).timeInMillis else 0
		} catch (e: ParseException) {
			return 0
		}
	}

    fun isNow(): Boolean {
        val now = System.currentTimeMillis()
        // Both bounds are inclusive. A missing or unparsable end gives 0, which makes this false.
        // A missing start gives 0, so only the end is checked.
        return getStartMillis() <= now && now <= getEndMillis()
    }

	companion object {
		/** Performance type. */
        var SPECIAL_ARTIST_TYPE: String = "special"
    }

}
