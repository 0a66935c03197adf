// Stand-in for Tealium's lifecycle module (com.tealium:kotlin-lifecycle), which is not served
// here: keeps the auto-tracking setting of the config.
package com.tealium.lifecycle

import com.tealium.core.ModuleFactory
import com.tealium.core.Tealium
import com.tealium.core.TealiumConfig

/**
 * Tracks no launch, wake or sleep events, unlike Tealium's lifecycle module.
 */
class Lifecycle private constructor(val isAutoTracking: Boolean) {
    companion object : ModuleFactory {
        override fun create(tealium: Tealium) = Lifecycle(tealium.config.isAutoTrackingEnabled == true)
    }
}

var TealiumConfig.isAutoTrackingEnabled: Boolean?
    get() = options["lifecycle_auto_tracking"] as Boolean?
    set(value) {
        if (value == null) options.remove("lifecycle_auto_tracking") else options["lifecycle_auto_tracking"] = value
    }
