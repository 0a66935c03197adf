/*
 * An implementer maps each item to the position of its header, then creates and binds a separate
 * header view holder from that position.
 */
package com.briterio.base.decorator

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter whose items fall under headers that stay at the top of the list while their items
 * scroll: for each item the position of its header, and the header's own view holder.
 */
interface StickyHeaderAdapter<T : RecyclerView.ViewHolder> {

    /** The position of the header that [itemPosition] falls under, -1 when none. */
    fun getHeaderPositionForItem(itemPosition: Int): Int

    fun onCreateHeaderViewHolder(parent: ViewGroup): T

    fun onBindHeaderViewHolder(viewHolder: T, headerPosition: Int)
}
