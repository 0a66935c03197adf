/*
 * When a category page is selected, this sends the page's title and id to analytics.
 */
package com.briterio.explore.view

import androidx.viewpager.widget.ViewPager
import com.briterio.base.analytics.Analytics

/**
 * Tracks the category page that the user turns to.
 */
class CategoryPageChangeListener(private val adapter: ExploreFragment.CategoryAdapter) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        // A null title is passed as null; the id for the index is converted to a string.
        Analytics.getAnalytics().trackPoiCategorySelected(adapter.getPageTitle(position)?.toString(), adapter.findIdForIndex(position).toString())
    }
}
