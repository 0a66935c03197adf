package com.briterio.musicplayer

import android.content.Context

import com.briterio.base.model.provider.DataProviders
import com.briterio.playlist.model.provider.PlaylistDataProvider

/** The music player's features for other parts of the app (CoreApp.getModuleFeature). */
class MusicPlayerFactory {

    /** The radio's title: that of the featured playlist. */
    fun getTitle(context: Context): String? =
        DataProviders.from(context).get(PlaylistDataProvider::class.java).getFeaturedPlaylist()?.title
}
