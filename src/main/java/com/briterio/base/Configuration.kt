/*
 * Holds two grid layouts, one for the line-up and one for the explore line-up, both defaulting to
 * two columns with the first item across both; the provider gives one default Configuration.
 */
package com.briterio.base

import com.briterio.base.model.provider.DataProvider

/** A grid of the line-up: [totalSpan] columns, the first item [headerSpan] wide and the others [itemSpan]. */
data class GridStyle(val totalSpan: Int, val headerSpan: Int, val itemSpan: Int)

/** The app's layout settings. */
data class Configuration(
    val lineupStyle: GridStyle = GridStyle(totalSpan = 2, headerSpan = 2, itemSpan = 1),
    val exploreLineupStyle: GridStyle = GridStyle(totalSpan = 2, headerSpan = 2, itemSpan = 1)
)

/** Gives the app's [Configuration]. */
class ConfigurationProvider : DataProvider() {
    val configuration = Configuration()
}
