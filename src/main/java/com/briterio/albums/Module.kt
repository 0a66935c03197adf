/*
 * Maps "albums" links to album screens. A link with a path opens the detail fragment for the
 * numeric album id in its first segment. A link without a path opens the overview fragment, with
 * any supplied options plus the nav_title, filter and mode query values as its arguments. A
 * non-numeric first segment makes open return null, and links for other hosts go to the default
 * IModule handling.
 */
package com.briterio.albums

import android.content.Context
import android.net.Uri
import android.os.Bundle

import com.briterio.albums.presentation.AlbumDetailFragment
import com.briterio.albums.presentation.AlbumOverviewFragment
import com.briterio.base.IModule
import com.briterio.base.view.CoreFragment

class Module : IModule {

    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {

        if ("albums" == uri.host) {

            val pathSegments = uri.pathSegments

            if (pathSegments.isNotEmpty()) {
                return AlbumDetailFragment().apply {
                    arguments = Bundle().apply {
                        // Only the first path segment is used, and it must be numeric: "12" gives
                        // albumId 12, while a link to "abc" is ignored.
                        putInt("albumId", pathSegments[0].toIntOrNull() ?: return null)
                    }
                }
            } else {
                return AlbumOverviewFragment().apply {
                    // When options is given, that Bundle becomes the arguments, so the query
                    // values below are written into it and replace any keys of the same name.
                    arguments = options ?: Bundle()

                    val navTitle = uri.getQueryParameter("nav_title")
                    if (navTitle != null) {
                        arguments?.putString("nav_title", navTitle)
                    }

                    val filterParam = uri.getQueryParameter("filter")
                    if (filterParam != null) {
                        arguments?.putString("filter", filterParam)
                    }

                    val filterMode = uri.getQueryParameter("mode")
                    if (filterMode != null) {
                        arguments?.putString("mode", filterMode)
                    }
                }
            }
        }

        // Reached only for hosts other than "albums", because both album branches return before
        // this point.
        return super.open(context, uri, options)
    }
}
