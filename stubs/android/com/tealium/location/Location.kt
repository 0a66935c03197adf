// Stand-in for Tealium's location module (com.tealium:kotlin-location), which is not served here
// and reads a device: keeps whether tracking runs and at which interval.
package com.tealium.location

import com.tealium.core.CollectorFactory
import com.tealium.core.Collectors
import com.tealium.core.Tealium

class LocationManager {
    var isTracking = false
        private set
    var updateInterval = 0
        private set

    /**
     * Ignores isHighAccuracy and reads no position; Tealium's module asks the device for updates.
     */
    @Suppress("UNUSED_PARAMETER")
    fun startLocationTracking(isHighAccuracy: Boolean, updateInterval: Int) {
        this.updateInterval = updateInterval
        isTracking = true
    }
}

val Collectors.Location: CollectorFactory
    get() = object : CollectorFactory {
        override fun create(tealium: Tealium) = LocationManager()
    }

val Tealium.location: LocationManager?
    get() = modules.filterIsInstance<LocationManager>().firstOrNull()
