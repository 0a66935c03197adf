/*
 * Handles sponsors URIs by building a SponsorsFragment. Its arguments are the given options plus
 * any filter, mode and nav_title query parameters. Other hosts go to the IModule default.
 */
package com.briterio.sponsors

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briterio.base.IModule
import com.briterio.base.view.CoreFragment
import com.briterio.sponsors.presentation.SponsorsFragment

class Module : IModule {
    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
        if ("sponsors" == uri.host) {

            // When options are given, that caller's Bundle itself is modified. Query values
            // overwrite any keys of the same name.
            val arguments = options ?: Bundle()

            uri.getQueryParameter("filter")?.let {
                arguments.putString("filter", it)
            }
            uri.getQueryParameter("mode")?.let {
                arguments.putString("mode", it)
            }
            uri.getQueryParameter("nav_title")?.let {
                arguments.putString("nav_title", it)
            }

            return SponsorsFragment().apply {
                this.arguments = arguments
            }
        }

        return super.open(context, uri, options)
    }
}
