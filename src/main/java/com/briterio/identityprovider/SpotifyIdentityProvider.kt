package com.briterio.identityprovider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.briterio.R
import com.briterio.base.CoreApp
import com.briterio.spotify.model.SpotifyClient
import com.briterio.spotify.model.api.SpotifyAuthenticator

/** Sign-in with Spotify, through the Spotify module's authenticator. */
class SpotifyIdentityProvider(context: Context) : IdentityProvider(context) {
    private val client get() = SpotifyClient.from(context)

    override val title: CharSequence get() = context.getString(R.string.identity_provider_spotify_title)
    override val description: CharSequence get() = context.getString(R.string.identity_provider_spotify_description)
    override val authenticated: Boolean get() = client.authenticator.isAuthenticated

    override fun authenticate(activity: Activity, callback: (Boolean, String?) -> Unit) {
        client.authenticator.startLogin(activity, object : SpotifyAuthenticator.AuthenticationListener {
            override fun onAuthenticated() {
                client.notifyLoginStateChanged()
                callback(true, null)
            }

            override fun onError() {
                client.notifyLoginStateChanged()
                callback(false, context.getString(R.string.identity_provider_spotify_error))
            }
        })
    }

    override fun unauthenticate() {
        client.authenticator.logout()
        client.notifyLoginStateChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        client.authenticator.onActivityResult(requestCode, resultCode, data)

    /** The login's redirect link (`<scheme>spotifylogin`) ends here. */
    override fun canHandleDeepLink(context: Context, uri: Uri, extras: Bundle?): Boolean =
        uri.toString().startsWith(CoreApp.from(context).urlScheme + "spotifylogin")
}
