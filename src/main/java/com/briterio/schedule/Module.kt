package com.briterio.schedule

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import com.briterio.base.IModule
import com.briterio.base.view.CoreFragment
import com.briterio.schedule.presentation.ScheduleFragment

/**
 * Schedule module; opens the schedule screen for "schedule" uris.
 */
class Module : IModule {

    /**
     * Returns a schedule fragment for the "schedule" host and leaves every other uri to the
     * default handling.
     */
    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {

        if ("schedule" == uri.host) {

            val frag = ScheduleFragment()
            val args = Bundle()

            // Check for an optional day parameter.
            // schedule/1 means the day with id "1" should be displayed.
            val path = uri.path?.removePrefix("/")
            // isDigitsOnly accepts an empty string, so emptiness is checked separately. For
            // example, "schedule/3" gives day id 3, while "schedule/" gives no day.
            if (path != null && TextUtils.isDigitsOnly(path) && path.isNotEmpty()) {
                args.putInt(ScheduleFragment.KEY_DAY_ID, path.toInt())
            }

            // Check if any navigation title was provided.
            val navTitle = uri.getQueryParameter("nav_title")
            if (navTitle != null) {
                args.putString("nav_title", navTitle)
            }

            // Check if any filter was set (an empty value is passed on as well).
            val filter = uri.getQueryParameter("filter")
            // A null value means the parameter is absent. An empty string is still stored.
            if (filter != null) {
                args.putString("filter", filter)
            }

            // Check if a display mode was specified in the uri.
            val mode = uri.getQueryParameter("mode")
            if (mode != null) {
                args.putString("mode", mode)
            }

            frag.arguments = args

            return frag
        }

        return super.open(context, uri, options)
    }
}
