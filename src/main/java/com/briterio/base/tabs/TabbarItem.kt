/*
 * Wraps a menu item's display fields and its link. fromEditionMenuItem filters out items that
 * cannot be shown or opened, and executeAction passes the context on to the link.
 */
package com.briterio.base.tabs

import android.content.Context
import co.selrania.android.orm.type.ImageSet
import com.briterio.edition.model.database.entity.EditionMenuItem
import com.briterio.edition.model.database.entity.ItemLink

/** A tab of the main screen's bottom bar (or a row of the More list): an edition menu item. */
data class TabbarItem(
    val id: Int,
    val title: String,
    val iconName: String?,
    val iconUrl: ImageSet?,
    val order: Int,
    val link: ItemLink?
) {

    /** Opens where the tab leads. */
    fun executeAction(context: Context) {
        // Does nothing when link is null, which only the primary constructor allows.
        link?.executeAction(context)
    }

    companion object {

        /** The tab of a menu item; null for an item without a title or a link. */
        @JvmStatic
        fun fromEditionMenuItem(context: Context, item: EditionMenuItem): TabbarItem? {
            // An item missing either field yields null rather than a tab, which is why callers use
            // mapNotNull.
            val title = item.title ?: return null
            val link = item.link ?: return null
            return TabbarItem(item.id, title, item.icon_name, item.icon_url, item.order, link)
        }
    }
}
