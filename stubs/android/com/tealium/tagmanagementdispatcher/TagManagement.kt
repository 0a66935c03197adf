// Stand-in for Tealium's TagManagement dispatcher (com.tealium:kotlin-tagmanagement-dispatcher),
// which is not served here and would send to Tealium's servers: logs each dispatch with the data
// layer under the tag "Tealium".
package com.tealium.tagmanagementdispatcher

import android.util.Log
import com.tealium.core.DispatcherFactory
import com.tealium.core.Dispatcher
import com.tealium.core.Dispatchers
import com.tealium.core.Tealium
import com.tealium.dispatcher.Dispatch
import com.tealium.dispatcher.TealiumView

class TagManagementDispatcher(private val tealium: Tealium) : Dispatcher {
    /**
     * Loads no tag management web view, unlike Tealium's dispatcher, which sends from there.
     */
    override fun dispatch(dispatch: Dispatch, dataLayer: Map<String, Any>) {
        val type = if (dispatch is TealiumView) "view" else "event"
        Log.d("Tealium", "${tealium.key} $type '${dispatch.name}' ${dataLayer + dispatch.data.orEmpty()}")
    }
}

val Dispatchers.TagManagement: DispatcherFactory
    get() = object : DispatcherFactory {
        override fun create(tealium: Tealium) = TagManagementDispatcher(tealium)
    }
