// Stand-in for the Tealium Kotlin SDK dispatches (com.tealium:kotlin-core), which are not served
// here: an event or a view with its data.
package com.tealium.dispatcher

interface Dispatch {
    val name: String
    val data: Map<String, Any>?
}

class TealiumEvent(eventName: String, override val data: Map<String, Any>? = null) : Dispatch {
    override val name = eventName
}

class TealiumView(viewName: String, override val data: Map<String, Any>? = null) : Dispatch {
    override val name = viewName
}
