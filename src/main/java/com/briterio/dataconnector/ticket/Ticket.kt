/*
 * The ticket entity, stored through TicketRepository. It is Serializable, so a ticket can be put
 * in an Intent or Bundle. Before it is persisted, its id defaults to its code.
 */
package com.briterio.dataconnector.ticket

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.PrePersist
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import java.io.Serializable

/** A ticket in the user's wallet, kept in the "global" database; its id is its code unless set before. */
@Entity(repositoryClass = TicketRepository::class)
class Ticket : BaseEntity, Serializable {
    @Column @PrimaryKey @JvmField var id: String? = null
    @Column var code: String? = null
    @Column var type: TicketType? = null
    @Column var identifier: String? = null
    @Column var orderNumber: String? = null
    @Column var email: String? = null
    @Column var hideBarcode: Boolean = false
    @Column var customDataList: TicketMetaDataList? = null
    @Column var customDataDetail: TicketMetaDataList? = null
    @Column var validationFields: List<String>? = null

    @PrePersist
    fun onPrePersist() {
        // For example, code "A1" with no id gives id "A1". An id set earlier is kept, and if both
        // are null the id stays null.
        if (id == null) id = code
    }

    /**
     * A null id comes back as the string "null".
     */
    override fun getId(): String = id.toString()
}
