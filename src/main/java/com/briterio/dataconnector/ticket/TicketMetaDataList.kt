/*
 * A list of ticket meta data lines, copied from the given list.
 */
package com.briterio.dataconnector.ticket

/** A ticket's meta data lines, stored as JSON in one column. */
class TicketMetaDataList(list: List<TicketMetaData>) : ArrayList<TicketMetaData>(list) {
    /**
     * The no-argument form starts with an empty list.
     */
    constructor() : this(emptyList())
}
