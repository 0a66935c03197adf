/*
 * The symbologies that a ticket code is drawn in.
 */
package com.briterio.dataconnector.ticket

/** How a ticket's code is drawn and read: a QR code or a one-dimensional barcode. */
enum class TicketType {
    QR_CODE,
    CODE_128,
    EAN_13
}
