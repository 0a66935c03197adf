/*
 * Turns a deep-link Uri into a fragment by switching on its host. "lineup" yields a LineupFragment
 * and "artists" yields an ArtistsFragment, each with arguments taken from the Uri's path, query
 * parameters and fragment. Any other host falls through to the default IModule open. Each branch
 * returns from inside its apply block, so the built fragment is the result.
 */
package com.briterio.lineup

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.briterio.base.IModule
import com.briterio.base.view.CoreFragment
import com.briterio.lineup.presentation.ArtistsFragment
import com.briterio.lineup.presentation.LineupFragment

class Module : IModule {

    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
        when (uri.host) {
            "lineup" -> LineupFragment().apply {
                val bundle = Bundle()

                // Only a path made of digits becomes a day id. isDigitsOnly accepts an empty
                // string, so the isNotEmpty check keeps a bare "/" away from parseInt; for example
                // "/3" stores 3 under KEY_DAY_ID.
                val path = uri.path?.removePrefix("/")
                if (path != null && TextUtils.isDigitsOnly(path) && path.isNotEmpty()) bundle.putInt(LineupFragment.KEY_DAY_ID, Integer.parseInt(path))

                val title = uri.getQueryParameter("nav_title")
                if (title != null) bundle.putString("nav_title", title)

                val filter = uri.getQueryParameter("filter")
                if (filter != null) bundle.putString("filter", filter)

                val mode = uri.getQueryParameter("mode")
                if (mode != null) bundle.putString("mode", mode)

                arguments = bundle
                return this
            }
            "artists" -> {
                if (uri.path.isNullOrEmpty()) {
                    // -- Artists are not allowed to be opened via Path, only via query params
                    // Ex. briterio://artists?filter=pozvonit&mode=mylist
                    ArtistsFragment().apply {
                        // Query values are written over the passed options Bundle when there is
                        // one, so its other keys stay in the arguments.
                        val bundle = options ?: Bundle()

                        val filter = uri.getQueryParameter("filter")
                        if (filter != null) bundle.putString("filter", filter)

                        val mode = uri.getQueryParameter("mode")
                        if (mode != null) bundle.putString("mode", mode)

                        val title = uri.getQueryParameter("nav_title")
                        if (title != null) bundle.putString("nav_title", title)

                        // The part after "#" goes under the same key as
                        // ArtistsFragment.PARAM_LIST_TYPE and picks the list layout.
                        val listType = uri.fragment
                        if (listType != null) bundle.putString("ArtistsFragment.ListType", listType)

                        arguments = bundle
                        return this
                    }
                }
                // An artists Uri with any path gives null rather than a fragment.
                return null
            }
        }
        return super.open(context, uri, options)
    }
}
