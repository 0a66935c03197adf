/*
 * Base for sign-in services. Each subclass needs a public constructor taking only a Context, which
 * IdentityProviderManager calls by reflection, and it reports its sign-in state through
 * authenticated.
 */
package com.briterio.identityprovider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/** A service the user can sign in with (shown as a switch in the settings when [showInSettings]). */
abstract class IdentityProvider(val context: Context) {
    abstract val title: CharSequence
    abstract val description: CharSequence
    /**
     * IdentityProviderManager treats the first provider reporting true as the current identity.
     */
    abstract val authenticated: Boolean
    open val showInSettings: Boolean = true
    /**
     * 0 unless a subclass overrides it.
     */
    open val order: Int = 0

    /** Signs in, then calls back with the outcome and an error text when it failed. */
    abstract fun authenticate(activity: Activity, callback: (Boolean, String?) -> Unit)

    /**
     * Signs out; SpotifyIdentityProvider also notifies its client of the change.
     */
    abstract fun unauthenticate()

    /** True when the link was the provider's own (such as a sign-in redirect) and it handled it. */
    open fun canHandleDeepLink(context: Context, uri: Uri, extras: Bundle?): Boolean = false

    /** True when the result was the provider's own (its sign-in screen's) and it handled it. */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
