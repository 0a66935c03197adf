/*
 * A FrameLayout carrying the three values that ScheduleLayoutManager.cellOf reads once per
 * position to compute the cell's rectangle.
 */
package com.briterio.schedule.view.scheduleview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A cell of the schedule grid: the stage column it sits in and the time it spans, which
 * [ScheduleLayoutManager] places it by. A column of -1 keeps the cell out of the grid.
 */
open class ScheduleEntryFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var stageIndex = -1
    /**
     * Times in milliseconds, measured on the same clock as the layout manager's startMillis.
     */
    var startTime = 0L
    var endTime = 0L
}
