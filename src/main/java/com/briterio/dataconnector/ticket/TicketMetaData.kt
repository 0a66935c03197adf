package com.briterio.dataconnector.ticket

import java.io.Serializable

/** One line of data the ticket API gives about a ticket (a label and its value). */
class TicketMetaData(
    var label: String? = null,
    var value: String? = null
) : Serializable
