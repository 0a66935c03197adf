/*
 * Hosts a player for one artist's tracks. setParams picks the artist, attaching to a window starts
 * a private presenter on the inner player view, and detaching stops it. The inner presenter reads
 * the artist's tracks from ArtistDataProvider and reloads them when artists change.
 */
package com.briterio.musicplayer.view

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout

import com.briterio.base.model.model.MusicTrack
import com.briterio.base.model.provider.DataProviders
import com.briterio.musicplayer.R
import com.briterio.musicplayer.player.presenters.BaseMusicPlayerServicePresenter
import com.briterio.performers.model.provider.ArtistDataProvider

/**
 * The artist page's music widget: a player of the artist's tracks. Params: artistId, artistName and
 * autoplay (the first track plays at once).
 */
class ArtistWidgetView : FrameLayout {

    private var params: Bundle? = null
    private val presenter = ArtistTracksPresenter()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Call before attaching, because onCreate loads the tracks of the artist set here.
     */
    fun setParams(params: Bundle?) {
        this.params = params
        presenter.artistId = params?.getString("artistId")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        presenter.onCreate(context)
        presenter.onTakeView(findViewById(R.id.player))
        if (params?.getBoolean("autoplay") == true) {
            // Cleared in the bundle so that a later re-attach does not start playback again.
            params?.putBoolean("autoplay", false)
            // Plays the track already playing if this artist's list is the queue, and otherwise
            // the artist's first track.
            presenter.currentTrack?.let { presenter.selectTrack(it) }
        }
    }

    override fun onDetachedFromWindow() {
        presenter.onStop()
        super.onDetachedFromWindow()
    }

    private class ArtistTracksPresenter : BaseMusicPlayerServicePresenter() {
        var artistId: String? = null

        private fun artists(context: Context) = DataProviders.from(context).get(ArtistDataProvider::class.java)

        override fun loadTracks(context: Context): Array<MusicTrack> =
            artistId?.let { artists(context).find(it) }?.tracks?.toTypedArray() ?: arrayOf()

        override fun subscribe(context: Context, receiver: BroadcastReceiver) = artists(context).subscribe(receiver)

        override fun unsubscribe(context: Context, receiver: BroadcastReceiver) = artists(context).unsubscribe(receiver)
    }
}
