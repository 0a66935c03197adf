/*
 * Lists the playlists that PlaylistDataProvider returns for the optional "filter" and "mode"
 * arguments. The resulting cursor collection is bound to a PlaylistListView, and the fragment
 * keeps that view so it can close the collection in onDestroyView. The toolbar shows "nav_title",
 * or the application name when that argument is absent.
 */
package com.briterio.musicplayer.view.radio

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.musicplayer.R
import com.briterio.playlist.model.provider.PlaylistDataProvider

import dev.chrisbanes.insetter.Insetter

class MusicRadioPlaylistsFragment : CoreFragment(R.layout.music_radio_playlists_fragment) {

    var listView: PlaylistListView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Insetter.setOnApplyInsetsListener(view, PlaylistsWindowInsetsListener(view))
        view.requestApplyInsets()

        val txtTitle: TextView? = view.findViewById(R.id.txt_toolbar_title)
        txtTitle?.let {
            it.text = arguments?.getString("nav_title") ?: getString(R.string.applicationName)
        }

        //-- Show the playlists
        val filter: String? = arguments?.let {
            it.getString("filter")
        }

        val mode: String? = arguments?.getString("mode")

        // Both filter and mode may be null when no arguments were given. The fragment owns this
        // collection until onDestroyView closes it.
        val collection = DataProviders.from(this).get(PlaylistDataProvider::class.java).getDisplayablePlaylistsCollection(filter, mode)

        view.findViewById<PlaylistListView>(R.id.listview).apply {
            setCollection(collection)
            listView = this
        }
    }

    override fun onResume() {
        super.onResume()
        CoreApp.from(requireContext()).announceMenuitemChange("com.briterio.musicplayer")
    }


    override fun onStart() {
        super.onStart()
        Analytics.getAnalytics().trackPlaylistsView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes the cursor collection that was opened in onViewCreated. A new one is made each
        // time the view is recreated.
        listView?.getCollection()?.close()
    }
}
