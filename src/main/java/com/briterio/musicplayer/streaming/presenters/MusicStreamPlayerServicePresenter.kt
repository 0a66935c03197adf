/*
 * Feeds the base presenter with the tracks of one playlist id, with no featured fallback. Without
 * an id, or without tracks for it, the list is empty and the controls do nothing. It reports -1 to
 * the more menu.
 */
package com.briterio.musicplayer.streaming.presenters

import android.content.BroadcastReceiver
import android.content.Context

import com.briterio.base.model.model.MusicTrack
import com.briterio.base.model.provider.DataProviders
import com.briterio.musicplayer.player.presenters.BaseMusicPlayerServicePresenter
import com.briterio.playlist.model.provider.PlaylistDataProvider

/** Plays the live stream of a "stream" playlist. */
class MusicStreamPlayerServicePresenter : BaseMusicPlayerServicePresenter() {

    private var playlistId: String? = null

    /** A stream is no Spotify playlist: the "more" menu offers none. */
    override val createPlaylist: Int get() = -1

    fun setPlaylistId(playlistId: String) {
        this.playlistId = playlistId
        notifyDataChanged()
    }

    private fun provider(context: Context) = DataProviders.from(context).get(PlaylistDataProvider::class.java)

    override fun loadTracks(context: Context): Array<MusicTrack> =
        playlistId?.let { provider(context).getTracksForPlaylist(it) } ?: arrayOf()

    override fun subscribe(context: Context, receiver: BroadcastReceiver) = provider(context).subscribe(receiver)

    override fun unsubscribe(context: Context, receiver: BroadcastReceiver) = provider(context).unsubscribe(receiver)
}
