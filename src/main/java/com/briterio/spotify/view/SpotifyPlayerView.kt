/*
 * Extends the shared audio player view with a Spotify layout and a button that opens the current
 * track's artist, playlist or track in the Spotify app. The web link is the fallback. The button
 * is looked up after inflation and tinted whenever streaming styles are applied. Its clicks are
 * caught in onClick; every other click goes to the base class.
 */
package com.briterio.spotify.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import com.briterio.base.util.openApp
import com.briterio.base.util.StyleUtil
import com.briterio.musicplayer.view.BasePlayerView
import com.briterio.spotify.R

class SpotifyPlayerView : BasePlayerView {
    /**
     * Stays null when the inflated layout has no such id, so every use checks it first.
     */
    protected var btnOpenInSpotify: ImageView? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    /**
     * This view is passed only as the layout-params parent; the layout is not attached here.
     */
    override fun getPlayerLayout(): View {
        return LayoutInflater.from(getContext()).inflate(R.layout.spotify_view_layout, this, false)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        btnOpenInSpotify = findViewById(R.id.btn_open_in_spotify)
        // The button is shown and wired only if the layout contains it; this view's onClick
        // receives its clicks.
        if (btnOpenInSpotify != null) {
            btnOpenInSpotify!!.visibility = View.VISIBLE
        }
        if (btnOpenInSpotify != null) {
            btnOpenInSpotify!!.setOnClickListener(this)
        }
    }

    override fun applyStylesForStreamingService(streamingService: String?) {
        super.applyStylesForStreamingService(streamingService)

        val btnTintStyle = com.briterio.musicplayer.R.style.audio_player_btn_tint
        // The tint is the background attribute of the shared player button style, or white when
        // the style lacks it.
        @ColorInt val btnTint = StyleUtil.getColorFromStyle(context, btnTintStyle, android.R.attr.background, Color.WHITE)
        if (btnOpenInSpotify != null) {
            btnOpenInSpotify!!.setColorFilter(btnTint)
        }
    }

    override fun getAnalyticsCategory(): String {
        return "spotify player"
    }

    override fun onClick(v: View) {
        if (v === btnOpenInSpotify) {
            // The target is chosen in order: the artist's Spotify id, then an external playlist
            // id, then the track. Only the last segment of the track URI is used, so
            // "spotify:track:abc" gives "abc". A null track_uri throws.
            if (mCurrentTrack != null) {
                if (mCurrentTrack!!.artist_spotify_id != null) {
                    openInSpotify("artist", mCurrentTrack!!.artist_spotify_id!!)
                } else if (mCurrentTrack!!.externalPlaylistId != null) {
                    openInSpotify("playlist", mCurrentTrack!!.externalPlaylistId)
                } else {
                    openInSpotify("track", mCurrentTrack!!.track_uri!!.substringAfterLast(':'))
                }
            }
        } else {
            super.onClick(v)
        }
    }

    private fun openInSpotify(type: String, id: String) {
        openApp(context,
                "com.spotify.music",
                "spotify:$type:$id",
                "https://open.spotify.com/" + type + "/" + id)
    }
}
