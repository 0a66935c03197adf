/*
 * Builds one page and one tab per IProfileViewProvider, in a fixed order, inside the pages
 * container, and keeps every page inflated while showing only the selected one. The pages list
 * pairs each provider with its view in tab order, so a tab's position indexes its page directly.
 * The toolbar title comes from the nav_title argument, and the toolbar is padded by the top system
 * inset.
 */
package com.briterio.profile.view

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.updatePadding

import com.briterio.base.CoreApp
import com.briterio.base.view.BriterioTabLayout
import com.briterio.base.view.CoreFragment
import com.briterio.profile.R
import com.briterio.profile.settings.SettingsViewProvider
import com.briterio.profile.view.providers.BookmarkedPerformancesViewProvider
import com.briterio.profile.view.providers.BookmarkedPoisViewProvider
import com.briterio.profile.view.providers.IProfileViewProvider
import com.briterio.profile.view.providers.PersonalPlaylistViewProvider
import com.google.android.material.tabs.TabLayout

import dev.chrisbanes.insetter.Insetter

/**
 * The user's favourites: a tab per page (bookmarked performances, bookmarked places, the personal
 * playlist, settings), leaving out the pages that have nothing to show. Arg `tab` picks the page
 * shown first.
 */
class ProfileFragment : CoreFragment(R.layout.profile_fragment), TabLayout.OnTabSelectedListener {

    private val pages = mutableListOf<Pair<IProfileViewProvider, View>>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txt_toolbar_title).text =
            arguments?.getString("nav_title") ?: getString(R.string.favourites_title)

        val container = view.findViewById<ViewGroup>(R.id.pages)
        val tabs = view.findViewById<BriterioTabLayout>(R.id.tabs)
        // onViewCreated can run again for a new view, so pages from an earlier view are dropped
        // first.
        pages.clear()
        for (provider in listOf(BookmarkedPerformancesViewProvider(), BookmarkedPoisViewProvider(),
                PersonalPlaylistViewProvider(), SettingsViewProvider())) {
            // A provider that returns null gets neither a page nor a tab, which keeps the two
            // lists aligned.
            val page = provider.inflate(container) ?: continue
            // Added here only if the provider did not already attach the view to the container.
            if (page.parent == null) container.addView(page)
            page.visibility = View.GONE
            pages.add(provider to page)
            // Added unselected; the selection happens once the listener is registered, so the
            // first selection shows its page.
            tabs.addTab(tabs.newTab().setText(provider.getPageTitle(view.context)), false)
        }
        tabs.addOnTabSelectedListener(this)
        // The index is clamped, e.g. tab 5 with three pages selects index 2. With no pages,
        // getTabAt(0) is null and nothing is selected.
        tabs.getTabAt((arguments?.getInt("tab", 0) ?: 0).coerceIn(0, maxOf(pages.size - 1, 0)))?.select()

        view.findViewById<Toolbar>(R.id.toolbar).fitsSystemWindows = false
        // Pads the toolbar by the top system inset instead of relying on fitsSystemWindows.
        Insetter.setOnApplyInsetsListener(view) { _, insets, _ ->
            view.findViewById<Toolbar>(R.id.toolbar).updatePadding(top = insets.systemWindowInsetTop)
        }
    }

    override fun onResume() {
        super.onResume()
        CoreApp.from(requireContext()).announceMenuitemChange("com.briterio.profile")
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        pages.forEachIndexed { index, (_, page) -> page.visibility = if (index == tab.position) View.VISIBLE else View.GONE }
        pages.getOrNull(tab.position)?.first?.onPageSelected()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
