/*
 * Common control bar behind the player skins. The constructors add the skin's layout and route the
 * play, next, previous and more buttons to onClick. The first three go to the ControlsListener,
 * and more opens the musicmoredialog widget. showTrack is the entry point for presenters: it fills
 * the texts, switches the play label, shows the more button for Spotify tracks and tells the
 * TrackListener when the track changes.
 */
package com.briterio.musicplayer.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.briterio.base.CoreApp
import com.briterio.base.model.model.MusicTrack
import com.briterio.musicplayer.R

/**
 * The player's control bar: the track that plays, play/pause, previous, next and the "more" menu.
 * A skin gives its layout ([getPlayerLayout]); a presenter shows the tracks ([showTrack]) and takes
 * the controls ([setControlsListener]).
 */
abstract class BasePlayerView : FrameLayout, View.OnClickListener {

    /** Hears of each track the player shows. */
    interface TrackListener {
        fun onTrackChanged(track: MusicTrack)
    }

    interface ControlsListener {
        fun onPlayPause()
        fun onNext()
        fun onPrevious()
    }

    /**
     * The track last shown, which the more menu reports on.
     */
    protected var mCurrentTrack: MusicTrack? = null

    private var trackListener: TrackListener? = null
    private var controlsListener: ControlsListener? = null
    /**
     * The last value given to showTrack, forwarded to the more menu as createPlaylist.
     */
    private var createPlaylist = 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        addView(getPlayerLayout())
        // Buttons missing from a skin's layout are skipped.
        listOf(R.id.btn_play, R.id.btn_next, R.id.btn_previous, R.id.btn_more).forEach {
            findViewById<View>(it)?.setOnClickListener(this)
        }
    }

    protected abstract fun getPlayerLayout(): View

    abstract fun getAnalyticsCategory(): String

    /** The "more" menu is a Spotify one: shown for Spotify tracks only. */
    open fun applyStylesForStreamingService(streamingService: String?) {
        findViewById<View>(R.id.btn_more)?.visibility = if (streamingService == "spotify") View.VISIBLE else View.GONE
    }

    fun setTrackListener(listener: TrackListener?) {
        trackListener = listener
    }

    fun setControlsListener(listener: ControlsListener?) {
        controlsListener = listener
    }

    /** Shows [track] (playing or not); [createPlaylist] is what the "more" menu offers for its playlist. */
    fun showTrack(track: MusicTrack?, playing: Boolean, createPlaylist: Int) {
        // Compared before storing, so listeners hear only of a different track and not of
        // play/pause redraws.
        val changed = track != mCurrentTrack
        mCurrentTrack = track
        this.createPlaylist = createPlaylist
        findViewById<TextView>(R.id.txt_track_title)?.text = track?.title ?: ""
        findViewById<TextView>(R.id.txt_track_artist)?.text = track?.artist_name ?: ""
        findViewById<TextView>(R.id.btn_play)?.setText(if (playing) R.string.audioplayer_btn_pause else R.string.audioplayer_btn_play)
        // A URI starting with spotify: counts as Spotify; any other URI, or none, counts as a
        // stream.
        applyStylesForStreamingService(if (track?.track_uri?.startsWith("spotify:") == true) "spotify" else "stream")
        if (changed && track != null) trackListener?.onTrackChanged(track)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_play -> controlsListener?.onPlayPause()
            R.id.btn_next -> controlsListener?.onNext()
            R.id.btn_previous -> controlsListener?.onPrevious()
            R.id.btn_more -> showMoreMenu()
        }
    }

    private fun showMoreMenu() {
        // There is nothing to offer before a track is shown.
        val track = mCurrentTrack ?: return
        val params = Bundle().apply {
            // Takes the part after the last colon, so spotify:track:X gives X; a URI without a
            // colon is kept whole.
            putString("trackId", track.track_uri?.substringAfterLast(':'))
            putString("trackName", track.title)
            putString("artistId", track.artist_spotify_id)
            putString("artistName", track.artist_name)
            putInt("createPlaylist", createPlaylist)
            putString("trackingClass", getAnalyticsCategory())
        }
        // The dialog is requested as a widget of this module, with this view as its parent.
        CoreApp.from(context).getWidget(context, "com.briterio.musicplayer", "musicmoredialog", this, params)
    }
}
