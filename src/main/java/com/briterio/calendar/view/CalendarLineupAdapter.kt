/*
 * Binds the day's performance rows through the library's bindable adapter, over items. Before each
 * row is bound, the CalendarLineupView's current dateFormat is copied into it. The cursor
 * collection is only held, as a public field for callers.
 */
package com.briterio.calendar.view

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter
import co.selrania.android.collections.collections.observable.ArrayListObservable
import co.selrania.android.collections.collections.observable.CursorCollection
import com.briterio.performers.model.database.entity.Performance
import com.briterio.performers.view.ArtistView
import com.briterio.performers.view.ArtistViewPerformanceData

/** The day's calendar performances as [ArtistView]s, each dated in the view's [CalendarLineupView.dateFormat]. */
class CalendarLineupAdapter(
    val collection: CursorCollection<Performance>,
    private val view: CalendarLineupView,
    context: Context,
    layoutId: Int,
    items: ArrayListObservable<ArtistViewPerformanceData>
) : BindableRecycleViewAdapter<ArtistViewPerformanceData>(context, layoutId, items) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as? ArtistView)?.dateFormat = view.dateFormat
        super.onBindViewHolder(holder, position)
    }
}
