/*
 * Adapts the Spotify client's authenticator to IdentityProvider. Sign-in, sign-out and activity
 * results pass straight through, and every change of login state is announced through the client.
 * The client is looked up on every use rather than stored.
 */
package com.briterio.identityprovider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.briterio.R
import com.briterio.base.CoreApp
import com.briterio.spotify.model.SpotifyClient
import com.briterio.spotify.model.api.SpotifyAuthenticator

/** Sign-in with Spotify, through the Spotify module's authenticator. */
class SpotifyIdentityProvider(context: Context) : IdentityProvider(context) {
    /**
     * A getter, so SpotifyClient.from runs on each access.
     */
    private val client get() = SpotifyClient.from(context)

    override val title: CharSequence get() = context.getString(R.string.identity_provider_spotify_title)
    override val description: CharSequence get() = context.getString(R.string.identity_provider_spotify_description)
    override val authenticated: Boolean get() = client.authenticator.isAuthenticated

    /** The callback runs on the main thread, whichever thread the token exchange answers on. */
    override fun authenticate(activity: Activity, callback: (Boolean, String?) -> Unit) {
        // Created for each sign-in; it posts the callback to the main looper.
        val main = Handler(Looper.getMainLooper())
        client.authenticator.startLogin(activity, object : SpotifyAuthenticator.AuthenticationListener {
            override fun onAuthenticated() {
                // Listeners learn the new state before the caller hears the outcome, both here and
                // on error.
                client.notifyLoginStateChanged()
                main.post { callback(true, null) }
            }

            override fun onError() {
                client.notifyLoginStateChanged()
                // The error text is one fixed string, whatever the failure was.
                main.post { callback(false, context.getString(R.string.identity_provider_spotify_error)) }
            }
        })
    }

    override fun unauthenticate() {
        // Logs out first, then notifies, so listeners see the signed-out state.
        client.authenticator.logout()
        client.notifyLoginStateChanged()
    }

    /**
     * True only when the authenticator claims the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        client.authenticator.onActivityResult(requestCode, resultCode, data)

    /** The login's redirect link (`<scheme>spotifylogin`) ends here. */
    override fun canHandleDeepLink(context: Context, uri: Uri, extras: Bundle?): Boolean =
        uri.toString().startsWith(CoreApp.from(context).urlScheme + "spotifylogin")
}
