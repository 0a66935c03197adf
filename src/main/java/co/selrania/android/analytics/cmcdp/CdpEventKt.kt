/*
 * Builds the API form of an event; a created_at key in properties overrides date.
 */
@file:JvmName("CdpEventKt")

package co.selrania.android.analytics.cmcdp

fun CdpEvent.asApiCdpEvent(): ApiCdpEvent {
    return ApiCdpEvent(eventId, mapOf("created_at" to date) + properties)
}
