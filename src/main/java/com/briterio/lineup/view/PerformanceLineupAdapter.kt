/*
 * Binds performance rows like its base adapter, with one added step: each ArtistView row receives
 * the adapter-wide stage flag before its data is bound.
 */
package com.briterio.lineup.view

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter
import co.selrania.android.collections.collections.observable.ArrayListObservable
import com.briterio.performers.view.ArtistView
import com.briterio.performers.view.ArtistViewData

/** The day's performances as [ArtistView]s, naming their stage when [showStages] is set. */
class PerformanceLineupAdapter(
    private val showStages: Boolean,
    context: Context,
    layoutId: Int,
    items: ArrayListObservable<ArtistViewData>
) : BindableRecycleViewAdapter<ArtistViewData>(context, layoutId, items) {

    /**
     * The flag is set on every bind, not only on creation, so recycled rows get it again; rows
     * that are not ArtistView are bound without it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as? ArtistView)?.showStage = showStages
        super.onBindViewHolder(holder, position)
    }
}
