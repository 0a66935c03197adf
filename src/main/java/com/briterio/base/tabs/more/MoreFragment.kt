/*
 * Builds the More list from the selected edition. It hides or loads the header image, works out
 * how many menu items the bottom bar already shows, and adds a clickable text row for each
 * remaining item, in menu order.
 */
package com.briterio.base.tabs.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.selrania.android.application.util.ScreenUtils
import com.briterio.base.R
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.tabs.TabbarItem
import com.briterio.base.view.CoreFragment
import com.briterio.edition.model.provider.EditionDataProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.Picasso

/**
 * The More tab: the edition's menu items that do not fit the bottom bar, under the edition's More
 * header image (which opens the header link).
 */
class MoreFragment : CoreFragment(R.layout.more_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        // Without a selected edition, the view stays exactly as the layout inflated it.
        val edition = DataProviders.from(context)[EditionDataProvider::class.java].edition ?: return

        view.findViewById<ImageView>(R.id.moreHeader).apply {
            val url = edition.more_header_image?.getUrl(ScreenUtils.getWidthPx(context))
            // The image URL is chosen for the screen width; with none, the header is gone and so
            // takes no clicks.
            visibility = if (url != null) View.VISIBLE else View.GONE
            url?.let { Picasso.get().load(it).into(this) }
            setOnClickListener { edition.more_header_link?.executeAction(it.context) }
        }

        // The bottom bar shows maxItemCount - 1 items beside this tab.
        val shown = (activity?.findViewById<BottomNavigationView>(R.id.bottomNavigationView)?.maxItemCount ?: 5) - 1
        // Items without a title or link drop out before sorting, and sortedBy is stable, so equal
        // orders keep their menu order. Example: maxItemCount 5 leaves 4 items in the bar, so of 7
        // items the last 3 become rows.
        val items = edition.enabled_menu_items.mapNotNull { TabbarItem.fromEditionMenuItem(context, it) }.sortedBy { it.order }
        val list = view.findViewById<LinearLayout>(R.id.moreList)
        items.drop(shown).forEach { item ->
            val row = LayoutInflater.from(context).inflate(R.layout.more_item, list, false) as TextView
            row.text = item.title
            row.setOnClickListener {
                item.executeAction(it.context)
                Analytics.getAnalytics().trackMenuItemSelected(item.id.toString(), item.title)
            }
            list.addView(row)
        }
    }
}
