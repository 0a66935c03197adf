package co.selrania.android.analytics.cmcdp

/**
 * An event as the CM.com data platform takes it: the id of its event type and its properties.
 */
data class ApiCdpEvent(val eventId: String,
                       val properties: Map<String, Any>)
