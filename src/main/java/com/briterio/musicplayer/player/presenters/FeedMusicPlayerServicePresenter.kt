/*
 * Feeds the base presenter with one playlist's tracks, chosen by setPlaylistId, and falls back to
 * the featured playlist when the id is unset or unknown. Changing the id reloads through
 * notifyDataChanged, which only takes effect after onCreate.
 */
package com.briterio.musicplayer.player.presenters

import android.content.BroadcastReceiver
import android.content.Context

import com.briterio.base.model.model.MusicPlaylist
import com.briterio.base.model.model.MusicTrack
import com.briterio.base.model.provider.DataProviders
import com.briterio.playlist.model.provider.PlaylistDataProvider

/** Plays one playlist, or the featured one when no playlist id is set. */
class FeedMusicPlayerServicePresenter : BaseMusicPlayerServicePresenter() {

    private var mPlaylistId: String? = null

    val playlistId: String?
        get() = mPlaylistId

    fun setPlaylistId(playlistId: String?) {
        mPlaylistId = playlistId
        notifyDataChanged()
    }

    /** Setting it plays the track. */
    var selectedTrack: MusicTrack?
        get() = currentTrack
        set(track) {
            // Setting null does nothing; a track outside this list starts the list at its first
            // track.
            track?.let { selectTrack(it) }
        }

    val currentPlaylist: MusicPlaylist?
        get() = context?.let { provider(it) }?.let { p -> mPlaylistId?.let { p.searchPlaylistById(it) } ?: p.getFeaturedPlaylist() }

    private fun provider(context: Context) = DataProviders.from(context).get(PlaylistDataProvider::class.java)

    override fun loadTracks(context: Context): Array<MusicTrack> =
        mPlaylistId?.let { provider(context).getTracksForPlaylist(it) } ?: provider(context).getFeaturedTracks()

    override fun subscribe(context: Context, receiver: BroadcastReceiver) = provider(context).subscribe(receiver)

    override fun unsubscribe(context: Context, receiver: BroadcastReceiver) = provider(context).unsubscribe(receiver)
}
