/*
 * Builds a CalendarFragment for URIs whose host is "calendar". The path becomes a day id, and the
 * nav_title, filter and mode query parameters are copied into the fragment's arguments. Any other
 * host falls back to the IModule default.
 */
package com.briterio.calendar

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.briterio.base.IModule
import com.briterio.base.view.CoreFragment
import com.briterio.calendar.presentation.CalendarFragment

class Module : IModule {

    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
        return when(uri.host){
            "calendar" -> CalendarFragment().apply {
                arguments = Bundle().apply {
                    // day id from the path
                    uri.path?.removePrefix("/")?.let { path ->
                        if (TextUtils.isDigitsOnly(path) && path.isNotEmpty()){
                            // For path "/12" the prefix is dropped and 12 is stored. A non-numeric
                            // or empty path stores nothing, so CalendarFragment reads -1. The
                            // isNotEmpty check is needed because isDigitsOnly accepts an empty
                            // string.
                            putInt(CalendarFragment.KEY_DAY_ID, path.toInt())
                        }
                    }


                    // nav title
                    uri.getQueryParameter("nav_title")?.let { navTitle ->
                        putString("nav_title", navTitle)
                    }

                    // CalendarFragment does not use filter or mode itself; open() forwards both to
                    // each CalendarDayFragment it creates.
                    uri.getQueryParameter("filter")?.let { filter ->
                        putString("filter", filter)
                    }

                    uri.getQueryParameter("mode")?.let { mode ->
                        putString("mode", mode)
                    }
                }
            }

            else -> super.open(context, uri, options)
        }
    }

}
