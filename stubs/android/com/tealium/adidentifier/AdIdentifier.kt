// Stand-in for Tealium's ad identifier module (com.tealium:kotlin-adidentifier), which is not
// served here and reads the device's advertising id, an ad service: a plain module that adds none.
package com.tealium.adidentifier

import com.tealium.core.ModuleFactory
import com.tealium.core.Modules
import com.tealium.core.Tealium

val Modules.AdIdentifier: ModuleFactory
    get() = object : ModuleFactory {
        override fun create(tealium: Tealium) = Any()
    }
