/*
 * Screen for one live-stream playlist. The playlist id travels as an argument, and the title and
 * analytics come from looking the playlist up. A MusicStreamPlayerServicePresenter drives the
 * player view while the fragment is resumed.
 */
package com.briterio.musicplayer.streaming.view

import android.os.Bundle
import android.widget.TextView

import com.briterio.base.analytics.Analytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.musicplayer.R
import com.briterio.musicplayer.streaming.presenters.MusicStreamPlayerServicePresenter
import com.briterio.musicplayer.view.BasePlayerView
import com.briterio.playlist.model.provider.PlaylistDataProvider

/** The player of a live stream playlist. */
class MusicStreamFragment : CoreFragment(R.layout.music_stream_fragment) {

    companion object {

        private const val KEY_PLAYLIST_ID = "playlist_id"

        fun createForPlaylist(playlistId: String): MusicStreamFragment {
            val fragment = MusicStreamFragment()
            fragment.arguments = Bundle().apply { putString(KEY_PLAYLIST_ID, playlistId) }
            return fragment
        }
    }

    private val presenter = MusicStreamPlayerServicePresenter()

    /**
     * Looked up again on every read; throws when the id argument is missing.
     */
    private val playlist
        get() = DataProviders.from(this).get(PlaylistDataProvider::class.java).searchPlaylistById(requireArguments().getString(KEY_PLAYLIST_ID)!!)

    override fun onStart() {
        super.onStart()
        playlist?.let { Analytics.getAnalytics().trackPlaylistDetailView(it.title ?: "", it.id) }
    }

    override fun onResume() {
        super.onResume()
        // Without a stored playlist, an optional nav_title argument is shown as the title.
        requireView().findViewById<TextView>(R.id.txt_toolbar_title).text = playlist?.title ?: arguments?.getString("nav_title")
        // Order matters: onCreate sets the context, setPlaylistId then loads the stream tracks,
        // and onTakeView shows them.
        presenter.onCreate(requireContext())
        presenter.setPlaylistId(requireArguments().getString(KEY_PLAYLIST_ID)!!)
        presenter.onTakeView(requireView().findViewById<BasePlayerView>(R.id.player))
    }

    override fun onPause() {
        // Stops listening before the view goes, so each onResume is paired with one onStop.
        presenter.onStop()
        super.onPause()
    }
}
