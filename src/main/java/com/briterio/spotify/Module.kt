/*
 * Answers keyed data queries: premium status is always true, login status comes from the Spotify
 * client's authenticator, and any other key returns null.
 */
package com.briterio.spotify

import android.content.Context
import com.briterio.base.IModule
import com.briterio.spotify.model.SpotifyClient

class Module : IModule {

    override fun <T : Any?> getData(context: Context, key: String): T? = when (key) {
        "musicpremiumstatus" -> true
        "musicloginstatus" -> SpotifyClient.from(context).authenticator.isAuthenticated
        else -> null
    } as T?
}
