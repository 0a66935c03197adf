/*
 * Shared presenter logic for one list of tracks played through MusicPlayerCommands. onCreate keeps
 * the application context, subscribes to data changes and loads the tracks. onTakeView attaches a
 * BasePlayerView and shows the current state, and onStop undoes both. Data broadcasts and player
 * changes both end in updateView, which shows currentTrack and whether this list is the one
 * playing. Subclasses only supply where the tracks come from and how to subscribe to their
 * changes.
 */
package com.briterio.musicplayer.player.presenters

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.briterio.base.model.model.MusicTrack
import com.briterio.musicplayer.player.service.MusicPlayerCommands
import com.briterio.musicplayer.view.BasePlayerView

/**
 * Binds a player view to the music player (MusicPlayerCommands) for one list of tracks: the view
 * shows the track of this list that plays (else its first), and its controls play this list.
 */
abstract class BaseMusicPlayerServicePresenter : MusicPlayerCommands.Listener, BasePlayerView.ControlsListener {

    interface DataUpdatedListener {
        fun onDataUpdated(data: Array<MusicTrack>?)
        fun onCurrentTrackUpdated(currentTrack: MusicTrack?)
    }

    /**
     * Non-null from onCreate to onStop; outside that window, commands and reloads do nothing.
     */
    protected var context: Context? = null
    private var view: BasePlayerView? = null
    private var dataUpdatedListener: DataUpdatedListener? = null
    /** The tracks this presenter plays. */
    var tracks: Array<MusicTrack> = arrayOf()
        private set

    /** Reloads the tracks when the data they come from changes. */
    private val dataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = notifyDataChanged()
    }

    /** This presenter's tracks, from the app's data. */
    protected abstract fun loadTracks(context: Context): Array<MusicTrack>

    /** Where the data of [loadTracks] announces its changes. */
    protected abstract fun subscribe(context: Context, receiver: BroadcastReceiver)

    protected abstract fun unsubscribe(context: Context, receiver: BroadcastReceiver)

    /** What the "more" menu offers for these tracks: create (1) or follow (0) the festival playlist, or none (-1). */
    protected open val createPlaylist: Int get() = 0

    fun setDataUpdatedListener(listener: DataUpdatedListener?) {
        dataUpdatedListener = listener
    }

    /**
     * The context check makes repeated onCreate calls subscribe only once, while the tracks are
     * reloaded every time; the player's listener set ignores a second add.
     */
    fun onCreate(context: Context) {
        if (this.context == null) {
            this.context = context.applicationContext
            subscribe(context.applicationContext, dataReceiver)
        }
        MusicPlayerCommands.addListener(this)
        tracks = loadTracks(context)
    }

    fun onTakeView(view: BasePlayerView?) {
        this.view = view
        view?.setControlsListener(this)
        notifyDataChanged()
    }

    fun onStop() {
        MusicPlayerCommands.removeListener(this)
        view?.setControlsListener(null)
        view = null
        // Clearing context lets the next onCreate subscribe again.
        context?.let { unsubscribe(it, dataReceiver) }
        context = null
    }

    fun notifyDataChanged() {
        // Before onCreate or after onStop, the previously loaded tracks are reported unchanged.
        context?.let { tracks = loadTracks(it) }
        dataUpdatedListener?.onDataUpdated(tracks)
        dataUpdatedListener?.onCurrentTrackUpdated(currentTrack)
        updateView()
    }

    /** The track of this list that plays, else the first. */
    val currentTrack: MusicTrack?
        get() = MusicPlayerCommands.currentTrack?.takeIf { playsHere() } ?: tracks.firstOrNull()

    /**
     * This list counts as playing only when the player's queue equals it element by element; an
     * empty list never counts.
     */
    private fun playsHere() = tracks.isNotEmpty() && MusicPlayerCommands.queue == tracks.toList()

    /** Plays [track] of this list. */
    fun selectTrack(track: MusicTrack) {
        val context = context ?: return
        // A track not in the list gives index -1, which coerceAtLeast turns into the first track.
        MusicPlayerCommands.play(context, tracks.toList(), tracks.indexOf(track).coerceAtLeast(0))
    }

    override fun onPlayerChanged() {
        dataUpdatedListener?.onCurrentTrackUpdated(currentTrack)
        updateView()
    }

    override fun onPlayPause() {
        val context = context ?: return
        // Pause or resume happens only when this list is the player's queue. Otherwise the list
        // starts at currentTrack, which is then its first track.
        when {
            playsHere() && MusicPlayerCommands.isPlaying -> MusicPlayerCommands.pause(context)
            playsHere() -> MusicPlayerCommands.resume(context)
            else -> currentTrack?.let { selectTrack(it) }
        }
    }

    override fun onNext() = step(1)

    override fun onPrevious() = step(-1)

    private fun step(by: Int) {
        val context = context ?: return
        when {
            playsHere() && by > 0 -> MusicPlayerCommands.next(context)
            playsHere() -> MusicPlayerCommands.previous(context)
            // This list is not the queue yet, so playback starts next to the first track. For 3
            // tracks, next gives (1 + 3) % 3 = 1 and previous gives (-1 + 3) % 3 = 2, the last
            // track.
            tracks.isNotEmpty() -> MusicPlayerCommands.play(context, tracks.toList(), (by + tracks.size) % tracks.size)
        }
    }

    private fun updateView() {
        // The play button shows pause only while this list is the one playing.
        view?.showTrack(currentTrack, playsHere() && MusicPlayerCommands.isPlaying, createPlaylist)
    }
}
