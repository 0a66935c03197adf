package com.briterio.musicplayer.player.service

import android.content.Context
import com.spotify.sdk.android.auth.AuthorizationClient

/** The commands that the app gives its music player. */
object MusicPlayerCommands {
    /** Ends the player's Spotify session: the sign-in cookies of the Spotify login go. */
    @JvmStatic
    fun logoutSpotify(context: Context) {
        AuthorizationClient.clearCookies(context)
    }
}
