/*
 * Process-wide player state kept in one object. play, resume, pause, next and previous change the
 * queue, the position or the playing flag, and each ends in notifyChanged so that listeners
 * redraw. Every start first stops any output, so only one track sounds at a time. The track URI
 * decides between the Spotify remote and a MediaPlayer.
 */
package com.briterio.musicplayer.player.service

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

import com.briterio.base.model.model.MusicTrack
import com.briterio.stubs.SpotifyAppRemoteStandIn
import com.spotify.sdk.android.auth.AuthorizationClient

/**
 * The app's music player, the service the player presenters command: one queue of tracks and the
 * one of them that plays. Spotify tracks ("spotify:...") play in the Spotify app through its
 * remote; any other URI (a live stream) plays in Android's media player. Listeners hear of every
 * change.
 */
object MusicPlayerCommands {

    interface Listener {
        fun onPlayerChanged()
    }

    /**
     * A LinkedHashSet ignores repeated adds and notifies listeners in registration order.
     */
    private val listeners = LinkedHashSet<Listener>()

    private var mediaPlayer: MediaPlayer? = null

    var queue: List<MusicTrack> = emptyList()
        private set

    /**
     * -1 until something is played; currentTrack is null for any position outside the queue.
     */
    var position = -1
        private set

    var isPlaying = false
        private set

    val currentTrack: MusicTrack?
        get() = queue.getOrNull(position)

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Plays track [position] of [tracks], which become the queue. */
    @JvmStatic
    fun play(context: Context, tracks: List<MusicTrack>, position: Int) {
        queue = tracks
        this.position = position
        start(context)
    }

    @JvmStatic
    fun resume(context: Context) {
        // Goes through start, so a stream is opened again with a new MediaPlayer.
        if (currentTrack != null) start(context)
    }

    @JvmStatic
    fun pause(context: Context) {
        stopOutput()
        isPlaying = false
        notifyChanged()
    }

    /** The next track of the queue; after the last one the first. */
    @JvmStatic
    fun next(context: Context) {
        if (queue.isEmpty()) return
        // Wraps around: position 2 of 3 tracks becomes 0, and position -1 becomes 0.
        position = (position + 1) % queue.size
        start(context)
    }

    /** The previous track of the queue; before the first one the last. */
    @JvmStatic
    fun previous(context: Context) {
        if (queue.isEmpty()) return
        // Adding queue.size keeps the value non-negative: position 0 of 3 tracks becomes 2.
        position = (position - 1 + queue.size) % queue.size
        start(context)
    }

    /** Ends the player's Spotify session: Spotify's playback stops and the sign-in cookies of the Spotify login go. */
    @JvmStatic
    fun logoutSpotify(context: Context) {
        // Only Spotify playback is paused, so a live stream keeps playing.
        if (currentTrack?.track_uri?.startsWith("spotify:") == true) pause(context)
        SpotifyAppRemoteStandIn.disconnect()
        AuthorizationClient.clearCookies(context)
    }

    private fun start(context: Context) {
        stopOutput()
        val uri = currentTrack?.track_uri ?: ""
        // isPlaying takes the outcome of starting, which for a stream is set before any audio is
        // heard.
        isPlaying = if (uri.startsWith("spotify:")) SpotifyAppRemoteStandIn.play(context, uri) else playStream(context, uri)
        notifyChanged()
    }

    private fun playStream(context: Context, uri: String): Boolean {
        val player = MediaPlayer()
        return try {
            player.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            player.setDataSource(context, Uri.parse(uri))
            // prepareAsync returns at once; playback begins in this callback, and true is returned
            // before that happens.
            player.setOnPreparedListener { it.start() }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            player.setOnErrorListener { _, _, _ -> pause(context); true }
            // The stream's end (a closed connection, a clip played out) stops it as an error does
            player.setOnCompletionListener { pause(context) }
            player.prepareAsync()
            mediaPlayer = player
            true
        } catch (e: Exception) {
            // An unreachable or unknown stream does not play
            player.release()
            false
        }
    }

    private fun stopOutput() {
        SpotifyAppRemoteStandIn.pause()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun notifyChanged() {
        // Iterates over a copy so that listeners may add or remove themselves during the callback.
        listeners.toList().forEach { it.onPlayerChanged() }
    }
}
