/*
 * Builds the "favoritepois" widget for a host page; any other widget name gives null. The widget's
 * empty container follows the list's item count through the list's event listener.
 */
package com.briterio.explore

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.briterio.explore.view.FavoritePoisView

class WidgetFactory : com.briterio.base.WidgetFactory {

    /**
     * There is nothing to prepare.
     */
    override fun init(context: Context) {
    }

    /**
     * "favoritepois": the bookmarked POIs, or while there are none an empty state whose btn_add the
     * caller wires.
     */
    override fun build(context: Context, widget: String?, parentView: ViewGroup?, params: Bundle?): View? {
        if (widget != "favoritepois") return null
        val view = LayoutInflater.from(context).inflate(R.layout.explore_widget_favoritepois, parentView, false)
        val list = view.findViewById<FavoritePoisView>(R.id.favorite_pois)
        val empty = view.findViewById<View>(R.id.emptyContainer)
        val listener = object : FavoritePoisView.EventListener {
            override fun onAdapterCountChanged(items: Int) {
                // Zero items shows the empty state; any other count hides it.
                empty.visibility = if (items == 0) View.VISIBLE else View.GONE
            }
        }
        list.setEventListener(listener)
        // Called once by hand so the empty state matches the list before any change event arrives.
        // A list with no adapter counts as empty.
        listener.onAdapterCountChanged(list.adapter?.itemCount ?: 0)
        return view
    }
}
