/*
 * Stand-in for the Spotify app's remote playback (the Spotify app on the device plays Spotify
 * tracks for other apps; a device that can't be had here). It plays nothing: it keeps the track it
 * was told to play and whether it plays.
 */
package com.briterio.stubs;

import android.content.Context;

public final class SpotifyAppRemoteStandIn {

    private static String playingUri;

    private SpotifyAppRemoteStandIn() {
    }

    /** Plays a Spotify URI ("spotify:track:..."); true when it plays. */
    public static boolean play(Context context, String uri) {
        playingUri = uri;
        return true;
    }

    public static void pause() {
        playingUri = null;
    }

    public static void disconnect() {
        playingUri = null;
    }

    /** The URI that plays, or null. */
    public static String getPlayingUri() {
        return playingUri;
    }
}
