/*
 * Routes URIs whose host is "more" to a new MoreFragment that carries the options bundle as its
 * arguments, and leaves every other URI to the default IModule open.
 */
package com.briterio.core

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briterio.base.IModule
import com.briterio.base.tabs.more.MoreFragment
import com.briterio.base.view.CoreFragment

class Module : IModule {
    companion object {
        const val HOST_MORE = "more"
    }

    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
        return if (uri.host == HOST_MORE) {
            MoreFragment().also { it.arguments = options }
        } else {
            return super.open(context, uri, options)
        }
    }
}
