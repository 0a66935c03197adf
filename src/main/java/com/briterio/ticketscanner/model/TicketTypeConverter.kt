/*
 * Maps the ticket API's code-type strings to TicketType by lower-casing enum names.
 */
package com.briterio.ticketscanner.model

import com.briterio.dataconnector.ticket.TicketType

/** The ticket API names a code type in lower case ("qr_code", "code_128", "ean_13"). */
object TicketTypeConverter {
    /**
     * Exact match only: "qr_code" gives QR_CODE, while null, unknown or differently cased input
     * gives null.
     */
    @JvmStatic
    fun fromApiType(apiType: String?): TicketType? =
        TicketType.values().firstOrNull { it.asApiType() == apiType }
}

fun TicketType.asApiType(): String = name.lowercase()
