/*
 * Turns an edition's schedule scale into pixel sizes for the schedule. Both public functions
 * multiply the same dimension resource by a factor that falls back to 1 when the edition is null
 * or its scale is zero or negative.
 */
package com.briterio.schedule.util

import android.app.AlarmManager
import android.content.Context
import com.briterio.edition.model.database.entity.EditionDate
import com.briterio.schedule.R

object ScheduleScale {

    fun getHourHeight(context: Context, editionDate: EditionDate?): Float {
        val scheduleScale = getScheduleScale(context, editionDate)

        return context.resources.getDimensionPixelSize(R.dimen.schedule_height_scale) * scheduleScale
    }

    /**
     * @return hour scale in pixel per millisecond
     */
    fun getHourScale(context: Context, editionDate: EditionDate?): Double {
        val scheduleScale = getScheduleScale(context, editionDate)
        // Dividing by one hour in milliseconds gives pixels per millisecond. For example, a 120 px
        // resource at scale 2 gives 120 / 3600000 × 2 ≈ 0.0000667 px per ms.
        return (context.resources.getDimensionPixelSize(R.dimen.schedule_height_scale) / AlarmManager.INTERVAL_HOUR.toFloat()).toDouble() * scheduleScale
    }

    private fun getScheduleScale(context: Context, editionDate: EditionDate?): Float {
        var scheduleScale = editionDate?.schedule_scale ?: 1f
        if (scheduleScale <= 0) scheduleScale = 1F

        return scheduleScale
    }
}
