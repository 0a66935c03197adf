/*
 * Routes URIs whose host is "practical" to a PracticalFragment and hands every other host to the
 * IModule default. onCreate caches a PracticalDataProvider that open queries later, so onCreate
 * must run before open. open builds the fragment's arguments from the optional bundle, the
 * nav_title query and the first path segment. It returns null instead of a fragment when an entry
 * is skipped or is opened through its own link.
 */
package com.briterio.practical

import android.content.Context
import android.net.Uri
import android.os.Bundle

import com.briterio.base.IModule
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.practical.model.provider.PracticalDataProvider
import com.briterio.practical.presentation.PracticalFragment

class Module : IModule {
    private lateinit var practicalDataProvider: PracticalDataProvider

    override fun onCreate(context: Context) {
        super.onCreate(context)
        practicalDataProvider = DataProviders.from(context).get(PracticalDataProvider::class.java)
    }

    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
        if ("practical" == uri.host) {
            // A bundle passed in by the caller is filled in place, so its existing keys also reach
            // the fragment.
            val args = if (options == null) {
                Bundle()
            } else {
                options
            }

            uri.getQueryParameter("nav_title")?.let {
                args.putString("nav_title", it)
            }

            val path = uri.pathSegments
            if (path.isNotEmpty()) {
                val id = path[0]

                // credits entries without a body are not opened
                val provider = DataProviders.from(context).get(PracticalDataProvider::class.java)
                val entity = provider.find(id)
                // A missing entity passes this check, because the title comparison then yields
                // null rather than true.
                if(entity?.body.isNullOrEmpty() && entity?.title?.contains("credits", true) == true){
                    return null
                }

                // The first path segment must be numeric; a link with any other is ignored.
                val intId = id.toIntOrNull() ?: return null

                args.putInt("id", intId)
                // An entry with a link runs that action instead of showing a screen, and the null
                // result tells the caller that nothing was opened.
                practicalDataProvider.find(intId.toString())?.link?.let {
                    it.executeAction(context)
                    return null
                }
            }
            return PracticalFragment().apply { this.arguments = args }
        }
        return super.open(context, uri, options)
    }
}
