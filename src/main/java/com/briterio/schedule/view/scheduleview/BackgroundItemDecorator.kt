/*
 * Paints the schedule's hour grid behind a RecyclerView's items as one-hour bands in two
 * alternating fill colours, with separator lines every half hour. The grid is offset by the
 * ScheduleLayoutManager's scroll plus the top padding, so it moves with the content. hourHeight is
 * a public var read on every draw, so a new value takes effect on the next redraw.
 */
package com.briterio.schedule.view.scheduleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import com.briterio.base.util.StyleUtil
import com.briterio.schedule.R
import com.briterio.schedule.util.ScheduleScale

class BackgroundItemDecorator(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * No edition is passed, so this starts as the dimension resource times the default scale of 1.
     */
    var hourHeight = ScheduleScale.getHourHeight(context, null)

    private val paintPrimary: Paint = Paint().apply {
        color = StyleUtil.getColorFromStyle(context, R.style.schedule_container_primary, android.R.attr.background, 0xffeeeeee.toInt())
        style = Paint.Style.FILL
    }
    private val paintSecondary: Paint = Paint().apply {
        color = StyleUtil.getColorFromStyle(context, R.style.schedule_container_secondary, android.R.attr.background, 0xffcccccc.toInt())
        style = Paint.Style.FILL
    }
    private val paintLine: Paint = Paint().apply {
        color = StyleUtil.getColorFromStyle(context, R.style.schedule_separator_line, android.R.attr.background, 0xffcccccc.toInt())
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        // With any other layout manager, or none, the offset is 0 and the grid stays still.
        val scrollY = (parent.layoutManager as? ScheduleLayoutManager)?.scrollY?.plus(parent.paddingTop) ?: 0

        // The two-colour pattern repeats every two hours, so only the remainder matters. Example:
        // hourHeight 100 and scroll -350 (350 px down) start the first band at y=-150.
        var y = scrollY % (hourHeight * 2)
        // Each pass covers two hours and draws four lines: the first hour's start, its half hour,
        // the second hour's start and its half hour. It stops once y reaches the view height.
        while (y < parent.height) {
            c.drawRect(0.0f, y, parent.width.toFloat(), y + hourHeight, paintPrimary)
            c.drawRect(0.0f, y + hourHeight, parent.width.toFloat(), y + hourHeight * 2, paintSecondary)

            c.drawLine(0.0f, y, parent.width.toFloat(), y, paintLine)
            c.drawLine(0.0f, y + hourHeight / 2f, parent.width.toFloat(), y + hourHeight / 2f, paintLine)
            c.drawLine(0.0f, y + hourHeight, parent.width.toFloat(), y + hourHeight, paintLine)
            c.drawLine(0.0f, y + hourHeight * 1.5f, parent.width.toFloat(), y + hourHeight * 1.5f, paintLine)
            y += hourHeight * 2
        }
    }
}
