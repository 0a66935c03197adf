/*
 * Shows the sponsors stored locally, filtered by the fragment's "filter" and "mode" arguments, or
 * an empty-state view when none match. The toolbar title comes from the "nav_title" argument and
 * falls back to the sponsors title string. Window insets are applied by hand: the toolbar's top
 * padding takes the top inset, and the list adds the bottom inset to its own starting bottom
 * padding.
 */
package com.briterio.sponsors.presentation

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.view.updatePadding

import co.selrania.android.ui.widget.NoveTextView

import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.sponsors.R
import com.briterio.sponsors.model.provider.SponsorsDataProvider
import com.briterio.sponsors.view.SponsorsListView

import dev.chrisbanes.insetter.Insetter

class SponsorsFragment : CoreFragment(R.layout.sponsors_activity) {

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Build the sponsors list.
        val sponsorsProvider = DataProviders.from(this).get(SponsorsDataProvider::class.java)!!

        val filter = arguments?.getString("filter")

        // The list is read straight from the provider's repository when the view is created;
        // missing arguments are passed on as null.
        val sponsors = sponsorsProvider.getSponsors(
			filter,
			arguments?.getString("mode")
		)
		val hasSponsors = sponsors.isNotEmpty()

		// Exactly one of the list and the empty-state view is visible, chosen by whether the
		// result is empty.
		requireView().findViewById<SponsorsListView>(R.id.listview).visibility = if (hasSponsors) View.VISIBLE else View.GONE
		requireView().findViewById<LinearLayout>(R.id.no_sponsors_view).visibility = if (!hasSponsors) View.VISIBLE else View.GONE

		val titleView = requireView().findViewById<NoveTextView>(R.id.txt_toolbar_title)
		titleView.text = arguments?.getString("nav_title") ?: getString(R.string.sponsors_title)

		if (hasSponsors) {
			requireView().findViewById<SponsorsListView>(R.id.listview).setCollection(sponsors)
		}

		// Disable insets on the toolbar
		requireView().findViewById<Toolbar>(R.id.toolbar)?.fitsSystemWindows = false
		Insetter.setOnApplyInsetsListener(view) { view, insets, initialState ->
			// Apply the toolbar's padding
			val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
			// The top padding is set to the inset itself, so a 24px inset gives 24px whatever top
			// padding the layout declared.
			toolbar?.updatePadding(top = insets.systemWindowInsetTop)

			// Apply the listview's padding
			val listView = requireView().findViewById<SponsorsListView>(R.id.listview)!!
			// The new bottom padding is the inset plus the bottom padding the list had before any
			// insets.
			listView.updatePadding(
				bottom = insets.systemWindowInsetBottom + initialState.paddings.bottom
			)
		}
	}

	override fun onResume() {
        super.onResume()

		// Runs on every resume, so returning to this screen announces the menu item and records an
		// analytics view again.
		CoreApp.from(requireContext()).announceMenuitemChange("com.briterio.sponsors")

		Analytics.getAnalytics().trackSponsorsView()
	}
}
