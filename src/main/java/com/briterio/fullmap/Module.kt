/*
 * Turns a deep link whose host is "dynamicmap" into a MapSelectorFragment whose arguments come
 * from the path: a numeric point id, a friend name or a flag to open AR. Any other host gives
 * null.
 */
package com.briterio.fullmap

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briterio.base.IModule
import com.briterio.base.view.CoreFragment
import com.briterio.fullmap.view.MapSelectorFragment

class Module : IModule {

    override fun open(
        context: Context,
        uri: Uri,
        options: Bundle?
    ): CoreFragment? {
        return if (uri.host == "dynamicmap") {
            val bundle = Bundle()
            // The leading slash is dropped so that startsWith checks the first path segment
            // directly.
            val path = uri.path?.removePrefix("/")
            val lastPathSegment = uri.lastPathSegment

            // The branches are tried in order and at most one fills the bundle, so "/poi/ar" takes
            // the poi branch and sets nothing, because "ar" is not a number.
            when {
                // For path "/poi/12" the segment "12" becomes id 12; a non-numeric segment sets no
                // id.
                path?.startsWith("poi") == true && lastPathSegment != null -> {
                    lastPathSegment.toIntOrNull()?.let { poiId -> bundle.putInt("id", poiId) }
                }
                path?.startsWith("friend") == true && lastPathSegment != null -> {
                    bundle.putString("friend_name", lastPathSegment)
                }
                lastPathSegment != null && lastPathSegment == "ar" -> {
                    bundle.putBoolean("open_ar", true)
                }
            }

            val fragment = MapSelectorFragment()
            fragment.arguments = bundle

            fragment
        } else {
            null
        }
    }

}
