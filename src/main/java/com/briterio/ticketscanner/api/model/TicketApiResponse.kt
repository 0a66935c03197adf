/*
 * Holds ticket data from the validation call, with snake case fields that are all nullable except
 * hide_code, which defaults to false.
 */
package com.briterio.ticketscanner.api.model

import com.briterio.dataconnector.ticket.TicketMetaData

class TicketApiResponse(
    val id: String?,
    val code: String?,
    val code_type: String?,
    val ticket_type_identifier: String?,
    val email: String?,
    val state: String?,
    val hide_code: Boolean = false,
    val validation_fields: List<String>?,
    val meta_list: List<TicketMetaData>?,
    val meta_detail: List<TicketMetaData>?
)
