/*
 * Keeps two scroll offsets and a per-position cache of cell rectangles in content coordinates.
 * fill runs on every layout and scroll: it scraps all attached views, then walks every position,
 * caching the cell of any position not yet seen by binding its view. It then attaches, measures
 * and places only the cells that overlap the view. The cache is dropped when the adapter or its
 * whole data set changes, so the cells follow the new entries.
 */
package com.briterio.schedule.view.scheduleview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Lays the schedule out as a grid that scrolls both ways: one column of [stageWidth] px per stage,
 * time running down from [startMillis] at [hourScale] px per millisecond. Each cell is a
 * [ScheduleEntryFrameLayout] placed by its column and times; only the cells in sight are attached.
 */
class ScheduleLayoutManager(
    private val numberOfStages: Int,
    private val stageWidth: Int,
    private val startMillis: Long,
    private val endMillis: Long,
    private val hourScale: Double
) : RecyclerView.LayoutManager() {

    /** Horizontal offset of the content: 0 at its left edge, negative once scrolled right. */
    var scrollX = 0
        private set

    /** Vertical offset of the content: 0 at its top, negative once scrolled down. */
    var scrollY = 0
        private set

    /**
     * Limits the right-to-left start position to the first layout, so a later relayout keeps the
     * user's scroll.
     */
    private var firstLayout = true

    /** Each position's cell in content coordinates (left, top, right, bottom), or null off the grid. */
    private val cells = HashMap<Int, IntArray?>()

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun canScrollHorizontally() = true

    override fun canScrollVertically() = true

    override fun onItemsChanged(recyclerView: RecyclerView) = cells.clear()

    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) = cells.clear()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            return
        }
        // Right to left the first stage is the rightmost column, so the grid starts at its end.
        if (firstLayout && layoutDirection == View.LAYOUT_DIRECTION_RTL) scrollX = minScrollX()
        firstLayout = false
        // Clamped again on each layout, because a size change can shrink the scroll range.
        scrollX = scrollX.coerceIn(minScrollX(), 0)
        scrollY = scrollY.coerceIn(minScrollY(), 0)
        fill(recycler)
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val old = scrollX
        // A positive dx moves toward the right of the content. Only the distance consumed is
        // returned, e.g. scrollX -450 with dx 100 and a minimum of -500 returns 50.
        scrollX = (scrollX - dx).coerceIn(minScrollX(), 0)
        fill(recycler)
        return old - scrollX
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val old = scrollY
        scrollY = (scrollY - dy).coerceIn(minScrollY(), 0)
        fill(recycler)
        return old - scrollY
    }

    private fun minScrollX() = minOf(0, width - paddingLeft - paddingRight - numberOfStages * stageWidth)

    /**
     * hourScale is pixels per millisecond, e.g. 100 px per hour over a ten-hour span gives 1000 px
     * of content.
     */
    private fun minScrollY() = minOf(0, height - paddingTop - paddingBottom - ((endMillis - startMillis) * hourScale).toInt())

    /** Attaches the cells that are in sight at the current offsets and recycles the others. */
    private fun fill(recycler: RecyclerView.Recycler) {
        detachAndScrapAttachedViews(recycler)
        val left = paddingLeft + scrollX
        val top = paddingTop + scrollY
        for (position in 0 until itemCount) {
            var view: View? = null
            // An uncached position is bound once just to read its cell, so later changes to that
            // entry's times are not seen until the cache is cleared.
            if (!cells.containsKey(position)) {
                view = recycler.getViewForPosition(position)
                cells[position] = cellOf(view)
            }
            val cell = cells[position]
            // Tested against the view's full size, e.g. a cell at 300..600 with left -350 lies at
            // -50..250 and counts as in sight.
            val inSight = cell != null && cell[0] + left < width && cell[2] + left > 0 && cell[1] + top < height && cell[3] + top > 0
            if (!inSight) {
                view?.let { recycler.recycleView(it) }
                continue
            }
            val child = view ?: recycler.getViewForPosition(position)
            addView(child)
            // Measured exactly to the cell, so the entry's own layout params do not decide its
            // size.
            child.measure(
                View.MeasureSpec.makeMeasureSpec(cell!![2] - cell[0], View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(cell[3] - cell[1], View.MeasureSpec.EXACTLY)
            )
            layoutDecorated(child, cell[0] + left, cell[1] + top, cell[2] + left, cell[3] + top)
        }
        // Whatever is still in scrap is out of sight; the list is copied first because recycling
        // removes views from it.
        recycler.scrapList.toList().forEach { recycler.recycleView(it.itemView) }
    }

    private fun cellOf(view: View): IntArray? {
        // A view that is not a ScheduleEntryFrameLayout gets no cell and is never attached.
        val entry = view as? ScheduleEntryFrameLayout ?: return null
        if (entry.stageIndex < 0) return null
        val x = entry.stageIndex * stageWidth
        // For example, an entry starting 1.5 h after startMillis at 100 px per hour gets y 150.
        val y = ((entry.startTime - startMillis) * hourScale).toInt()
        return intArrayOf(x, y, x + stageWidth, y + ((entry.endTime - entry.startTime) * hourScale).toInt())
    }
}
