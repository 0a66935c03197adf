/*
 * Feeds the base presenter with the tracks of all favourite artists, in the order the artists are
 * listed. It reloads when the favourite artists change and reports 1 so that the more menu offers
 * saving them as a playlist.
 */
package com.briterio.musicplayer.player.presenters

import android.content.BroadcastReceiver
import android.content.Context

import com.briterio.base.model.api.Api
import com.briterio.base.model.model.MusicTrack
import com.briterio.base.model.provider.DataProviders
import com.briterio.performers.model.provider.FavoritesDataProvider

/** Plays the user's favourite tracks: the tracks of the artists the user marked as favourite. */
class FavoritesMusicPlayerServicePresenter : BaseMusicPlayerServicePresenter() {

    /** The "more" menu saves these tracks as a playlist. */
    override val createPlaylist: Int get() = 1

    fun setSelectedTrack(track: MusicTrack) = selectTrack(track)

    private fun favorites(context: Context) = DataProviders.from(context).get(FavoritesDataProvider::class.java)

    override fun loadTracks(context: Context): Array<MusicTrack> {
        val artists = favorites(context).favoriteArtists
        // Each artist is deserialised with the app's Gson before its tracks are read, and an
        // artist without tracks adds none; finally closes the artist result even when
        // deserialising throws.
        try {
            return artists.flatMap { artist -> artist.deserialise(Api.getGson()); artist.tracks ?: emptyList() }.toTypedArray()
        } finally {
            artists.close()
        }
    }

    override fun subscribe(context: Context, receiver: BroadcastReceiver) = favorites(context).subscribeOnArtists(receiver)

    override fun unsubscribe(context: Context, receiver: BroadcastReceiver) = favorites(context).unsubscribe(receiver)
}
