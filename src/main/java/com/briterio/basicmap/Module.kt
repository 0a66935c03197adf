/*
 * Maps a URI whose host is "staticmap" to a new StaticMapFragment, copying the nav_title query
 * parameter into its arguments; any other host falls back to the IModule default.
 */
package com.briterio.basicmap

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briterio.base.IModule
import com.briterio.base.view.CoreFragment
import com.briterio.basicmap.view.StaticMapFragment

class Module : IModule {

    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
        return when(uri.host){
            "staticmap" -> StaticMapFragment().apply {
                arguments = Bundle().apply {
                    uri.getQueryParameter("nav_title")?.let { navTitle ->
                        putString("nav_title", navTitle)
                        // Rotation is allowed only when nav_title is present, because this flag is
                        // set inside the same let block.
                        putBoolean(StaticMapFragment.ALLOW_ROTATION, true)
                    }
                }
            }

            else -> super.open(context, uri, options)
        }
    }

}
