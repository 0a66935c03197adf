/*
 * Keeps the edition's ticket types. sync pages through the API and rewrites the table, and the
 * getters read it back. onCreate must run before sync, because it creates the Retrofit service.
 */
package com.briterio.tickettypes.provider

import android.content.Context
import com.briterio.base.model.api.Api
import com.briterio.base.model.api.PagedCall
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.tickettypes.model.FestivalTicketType
import com.briterio.tickettypes.model.FestivalTicketTypeRepository
import com.briterio.tickettypes.model.TicketTypesService
import java.util.Calendar

/** Fetches the edition's ticket types and keeps them, replacing the stored ones after a completed sync. */
class TicketTypesDataProvider : DBDataProvider() {
    private lateinit var service: TicketTypesService

    private val repository get() = getRepository(FestivalTicketType::class.java) as FestivalTicketTypeRepository

    override fun onCreate(context: Context) {
        super.onCreate(context)
        service = Api.get(context).create(TicketTypesService::class.java)
    }

    fun sync() {
        // Festival, edition and child edition come from the app's Api settings and fill the
        // request path and query.
        val festival = Api.festival(context)
        val edition = Api.edition(context)
        val childEdition = Api.childEdition(context)
        val types = mutableListOf<FestivalTicketType>()
        object : PagedCall<FestivalTicketType>() {
            // Page 1 is requested without the p parameter, later pages with their number.
            override fun onCall(page: Int) = service.getTicketTypes(festival, edition, childEdition, if (page == 1) null else page)

            override fun onReceivedObject(type: FestivalTicketType, latestLocalChangeDate: Calendar?): Boolean {
                // Only collected here; nothing is stored until onCompleted.
                types.add(type)
                return false
            }

            override fun onFailure(page: Int, error: Exception) {
                super.onFailure(page, error)
                // Drops whatever earlier pages gathered.
                types.clear()
            }

            override fun onCompleted() {
                super.onCompleted()
                // Delete, then add: afterwards the table holds exactly the published types from
                // this sync, and unpublished ones are never stored.
                repository.deleteAll()
                types.filter { it.published }.forEach { repository.addOrReplace(it) }
            }
        }.start(context, FestivalTicketType::class.java, "ticket_types")
    }

    fun getTicketTypes(): List<FestivalTicketType> = repository.findAll()

    /** The stored type a wallet ticket names by its identifier, if synced. */
    fun getTicketType(identifier: String?): FestivalTicketType? = getTicketTypes().firstOrNull { it.identifier == identifier }

    fun deleteAll() {
        repository.deleteAll()
    }
}
