/*
 * The ORM repository for Ticket, with only the base repository's operations.
 */
package com.briterio.dataconnector.ticket

import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository

class TicketRepository(databaseManager: BaseDatabaseManager) : BaseRepository<Ticket>(databaseManager)
