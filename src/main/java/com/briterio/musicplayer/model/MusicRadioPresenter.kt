/*
 * Relays player data to the radio screen. As the DataUpdatedListener of a player presenter, it
 * stores the track list and current track and pushes them to the attached MusicRadioFragment. It
 * replays the stored values on attachView. Track changes reported by a player view and row taps
 * from the PlaylistView are passed on to the fragment.
 */
package com.briterio.musicplayer.model

import com.briterio.base.model.model.MusicTrack
import com.briterio.musicplayer.player.presenters.BaseMusicPlayerServicePresenter
import com.briterio.musicplayer.view.BasePlayerView
import com.briterio.musicplayer.view.radio.MusicRadioFragment
import com.briterio.musicplayer.view.radio.PlaylistView

/**
 * Joins the radio screen to its player: the player's tracks and current track go to the screen
 * (kept until a screen is attached), a tapped row of the track list plays that track.
 */
class MusicRadioPresenter : BaseMusicPlayerServicePresenter.DataUpdatedListener, BasePlayerView.TrackListener, PlaylistView.EventsListener {

    private var view: MusicRadioFragment? = null
    /**
     * Kept so that a screen attached later gets the last list and track at once.
     */
    private var data: Array<MusicTrack>? = null
    private var currentTrack: MusicTrack? = null

    fun attachView(view: MusicRadioFragment?) {
        this.view = view
        view?.setData(data)
        currentTrack?.let { view?.setSelectedTrack(it) }
    }

    override fun onDataUpdated(data: Array<MusicTrack>?) {
        this.data = data
        view?.setData(data)
    }

    /**
     * A null track is stored but leaves the screen's selection as it was.
     */
    override fun onCurrentTrackUpdated(currentTrack: MusicTrack?) {
        this.currentTrack = currentTrack
        currentTrack?.let { view?.setSelectedTrack(it) }
    }

    override fun onTrackChanged(track: MusicTrack) = onCurrentTrackUpdated(track)

    override fun onTrackClicked(track: MusicTrack) {
        view?.selectTrack(track)
    }
}
