/*
 * One queued event: its timestamp text, event id and properties.
 */
package co.selrania.android.analytics.cmcdp

data class CdpEvent(val date: String,
                    val eventId: String,
                    val properties: Map<String, Any>)
