/*
 * Base class for outside data connectors, each built with the app's context. The lifecycle hooks
 * do nothing unless overridden, requireSync must be implemented, and deep links are refused by
 * default.
 */
package com.briterio.dataconnector

import android.content.Context
import android.net.Uri
import android.os.Bundle

/** An outside data source the app keeps in step with (tickets from a shop, for instance), told of the app's life. */
abstract class DataConnector(val context: Context) {
    open fun onAppLaunched() {}
    open fun onAppEnterForeground() {}
    open fun onAppLeaveForeground() {}

    /** Asked on each data refresh to fetch its data again. */
    abstract fun requireSync()

    open fun canHandleDeepLink(context: Context, uri: Uri, extras: Bundle?): Boolean = false
}
