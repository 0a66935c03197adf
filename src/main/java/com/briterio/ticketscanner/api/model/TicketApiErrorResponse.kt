package com.briterio.ticketscanner.api.model

import java.io.Serializable

/**
 * The ticket API's error body: its type ("validation_required" when the code needs more fields, then [input]
 * names them), and a message to show.
 */
class TicketApiErrorResponse(
    val error_type: String?,
    val error_message: String?,
    val input: List<Field> = emptyList()
) {
    /** A field the user must fill in to validate the code: its key and the label shown. */
    class Field(val key: String?, val text: String?) : Serializable
}
