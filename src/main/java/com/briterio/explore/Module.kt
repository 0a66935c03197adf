/*
 * Routes module links to the explore screen: a link whose host is "pois" yields a new
 * ExploreFragment whose arguments come from the link. Every other link goes to the IModule
 * default.
 */
package com.briterio.explore

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.briterio.base.IModule
import com.briterio.base.view.CoreFragment
import com.briterio.explore.view.ExploreFragment

class Module : IModule {

    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
        if ("pois" == uri.host) {
            val fragment = ExploreFragment()
            val args = Bundle()

            // Position passed in URI?
            val path = uri.path?.removePrefix("/")
            // Only a single all-digit segment sets "id", so pois/12 gives 12, while pois/12/3
            // fails the digit check because of the slash.
            if (!path.isNullOrEmpty() && TextUtils.isDigitsOnly(path)) {
                args.putInt("id", java.lang.Integer.parseInt(uri.lastPathSegment!!, 10))
            }

            // Name passed in query?
            val navTitle = uri.getQueryParameter("nav_title")
            if (navTitle != null) {
                args.putString("nav_title", navTitle)
            }

            fragment.arguments = args

            return fragment
        }

        return super.open(context, uri, options)
    }
}
