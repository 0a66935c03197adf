/*
 * Maps music URIs to fragments and forwards data lookups to a Spotify module when one is
 * installed. open chooses by host: playlists leads to the playlist list or a single playlist,
 * radio and audioradio lead to the featured playlist, and any other host falls back to the IModule
 * default. In each case the provider decides whether a playlist is shown as a stream or as radio,
 * and nav_title is copied into the fragment's arguments.
 */
package com.briterio.musicplayer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briterio.base.CoreApp
import com.briterio.base.IModule
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.musicplayer.streaming.view.MusicStreamFragment
import com.briterio.musicplayer.view.radio.MusicRadioFragment
import com.briterio.musicplayer.view.radio.MusicRadioPlaylistsFragment
import com.briterio.playlist.model.provider.PlaylistDataProvider

class Module : IModule {

    override fun <T> getData(context: Context, key: String): T? {
        // When the Spotify module is absent the module name is empty, and a null feature makes
        // this return null.
        return CoreApp.from(context).getModuleFeature(getImplementedModule(context), IModule::class.java)?.getData(context, key)
    }

    private fun getImplementedModule(context: Context): String {
        if (CoreApp.from(context).hasModule("com.briterio.spotify")) {
            return "com.briterio.spotify"
        }

        return ""
    }

    private fun getImplementedRadioModule(context: Context): String {
        if (CoreApp.from(context).hasModule("com.briterio.spotifyradio")) {
            return "com.briterio.spotifyradio"
        }

        return ""
    }

    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
        val title = uri.getQueryParameter("nav_title")

        if (
            "playlists" == uri.host
        ) {
            // A bare playlists URI opens the list, copying nav_title, filter and mode only when
            // present.
            if (uri.pathSegments.size == 0) {
                return MusicRadioPlaylistsFragment().apply {
                    arguments = Bundle().apply {
                        title?.let { putString("nav_title", it) }
                        uri.getQueryParameter("filter")?.let { putString("filter", it) }
                        uri.getQueryParameter("mode")?.let { putString("mode", it) }
                    }
                }
            }

            // The first path segment is the playlist id; for playlists/abc it is "abc".
            val playlistId = uri.pathSegments[0]
            val dataProvider = DataProviders.from(context).get(PlaylistDataProvider::class.java)

            return (
                    if (dataProvider.isPlaylistStream(playlistId)) {
                        MusicStreamFragment.createForPlaylist(playlistId)
                    }
                    else {
                        MusicRadioFragment.createForPlaylist(playlistId)
                    }
            ).apply {
                // Keeps any arguments the factory already set and adds nav_title, storing null
                // when the query has none.
                val args = arguments ?: Bundle()
                args.putString("nav_title", title)
                arguments = args
            }
        }
        else if (
            "radio" == uri.host ||
            "audioradio" == uri.host
        ) {
            val dataProvider = DataProviders.from(context).get(PlaylistDataProvider::class.java)

            return (
                if (dataProvider != null && dataProvider.isFeaturedPlaylistStream()) {
                    // Asserts that a featured playlist exists whenever the provider reports it as
                    // a stream.
                    MusicStreamFragment.createForPlaylist(dataProvider.getFeaturedPlaylist()!!.getId())
                } else {
                    MusicRadioFragment.createForFeaturedPlaylist(context)
                }
            ).apply {
                val args = arguments ?: Bundle()
                args.putString("nav_title", title)
                arguments = args
            }
        }

        // Any host not matched above is handled by the IModule default.
        return super.open(context, uri, options)
    }

}
