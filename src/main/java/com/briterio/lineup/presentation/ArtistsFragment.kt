/*
 * Shows the artists list for a filter and mode read from the arguments, with a toolbar button that
 * switches between all artists and favourites only. onViewCreated sets insets, title and menu,
 * then calls loadData. loadData asks ArtistDataProvider for the collection and either fills
 * ArtistLineupView or shows an empty message. Each press of the favourite button flips
 * showFavoritesOnly and calls loadData again.
 */
package com.briterio.lineup.presentation

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.updatePadding
import co.selrania.android.ui.widget.NoveTextView
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.lineup.R
import com.briterio.lineup.view.ArtistLineupView
import com.briterio.performers.model.provider.ArtistDataProvider
import dev.chrisbanes.insetter.Insetter

class ArtistsFragment : CoreFragment(R.layout.lineup_fragment_artists) {

    companion object {
        const val PARAM_LIST_TYPE = "ArtistsFragment.ListType"
    }

    /**
     * Sent to the provider and used to pick the empty-state texts; starts false, so the first load
     * shows all artists.
     */
    private var showFavoritesOnly = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pads the toolbar by the top system inset so it sits below the status bar;
        // requestApplyInsets asks for insets to be dispatched so this listener runs.
        Insetter.setOnApplyInsetsListener(view) { _, insets, _ ->
            requireView().findViewById<Toolbar>(R.id.toolbar).updatePadding(top = insets.systemWindowInsetTop)
        }
        view.requestApplyInsets()

        requireView().findViewById<NoveTextView?>(R.id.txt_toolbar_title)?.let { textView ->
            textView.text = arguments?.getString("nav_title") ?: getString(R.string.artists_page_title)
        }

        loadData()

        activity?.menuInflater?.let { menuInflater ->
            menuInflater.inflate(R.menu.artist_menu, requireView().findViewById<Toolbar>(R.id.toolbar).menu)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this)
    }

    private fun loadData() {
        val provider = DataProviders.from(requireContext()).get(ArtistDataProvider::class.java)

        val collection = provider.getLineupArtists(
            arguments?.getString("filter"),
            arguments?.getString("mode"),
            showFavoritesOnly
        )

        // The list type string goes through ListType.from, and Grid is used when the argument is
        // absent.
        requireView()
            .findViewById<ArtistLineupView>(R.id.explore_lineup)
            .setCollection(collection, arguments?.getString(PARAM_LIST_TYPE)?.let { ArtistLineupView.ListType.from(it) } ?: ArtistLineupView.ListType.Grid)

        if (showFavoritesOnly) {
            requireView().findViewById<TextView>(R.id.empty_title).setText(R.string.favourites_artists_empty_title)
            requireView().findViewById<TextView>(R.id.empty_body).setText(R.string.favourites_artists_empty_body)
        } else {
            requireView().findViewById<TextView>(R.id.empty_title).setText(R.string.artists_empty_title)
            requireView().findViewById<TextView>(R.id.empty_body).setText(R.string.artists_empty_body)
        }

        // Exactly one of the empty container and the list is visible, depending on whether the
        // collection has zero items.
        requireView().findViewById<LinearLayout>(R.id.empty_container).visibility = if (collection.size() == 0) View.VISIBLE else View.GONE
        requireView().findViewById<ArtistLineupView>(R.id.explore_lineup).visibility = if (collection.size() == 0) View.GONE else View.VISIBLE
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.btn_favorite -> {
                // The icon and the reloaded data both follow the new flag value.
                showFavoritesOnly = !showFavoritesOnly
                item.setIcon(if (showFavoritesOnly) R.drawable.ico_artist_fav_topbar_active else R.drawable.ico_artist_fav_topbar_inactive)
                loadData()
                true
            }
            else -> super.onMenuItemClick(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // Logged on every start, so coming back to the fragment counts again.
        Analytics.getAnalytics().trackArtistsView()
    }
}
