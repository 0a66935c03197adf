/*
 * Builds one list of identity providers from the names the app lists and shares it through a
 * singleton; initialize must run before getInstance is called.
 */
package com.briterio.identityprovider

import android.content.Context
import com.briterio.base.CoreApp

/**
 * Makes the identity providers the app names (CoreApp.identityProviders: a class name, or a simple name in this
 * package), each with the app's context.
 */
class IdentityProviderManager private constructor(context: Context) {

    /**
     * Built once, in the app's order. A wrong class name, or a class without a Context
     * constructor, throws and makes initialize fail. Example: the name SpotifyIdentityProvider has
     * no dot, so it resolves in this package.
     */
    val identityProviders: List<IdentityProvider> =
        CoreApp.from(context).identityProviders.map { name ->
            val className = if (name.contains('.')) name else "${javaClass.`package`!!.name}.$name"
            Class.forName(className).getConstructor(Context::class.java).newInstance(context) as IdentityProvider
        }

    /** The provider the user is signed in with, or null. */
    val currentIdentity: IdentityProvider?
        get() = identityProviders.firstOrNull { it.authenticated }

    companion object {
        private var instance: IdentityProviderManager? = null

        @JvmStatic
        fun initialize(context: Context) {
            // A second call replaces the instance and constructs every provider again.
            instance = IdentityProviderManager(context)
        }

        /**
         * Throws NullPointerException if initialize has not run.
         */
        fun getInstance(): IdentityProviderManager = instance!!
    }
}
