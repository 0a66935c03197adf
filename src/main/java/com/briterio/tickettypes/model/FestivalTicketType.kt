/*
 * ORM entity, repository and Retrofit service for ticket types. FestivalTicketType is keyed by
 * identifier, the value that wallet tickets carry. The repository adds nothing to the ORM's base.
 * The service lists an edition's types page by page, as ApiResult pages.
 */
package com.briterio.tickettypes.model

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository
import co.selrania.android.orm.type.ImageSet
import com.briterio.base.model.api.ApiResult
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** A kind of ticket sold for the edition (a wallet ticket names it by [identifier]), as the API serves it. */
@Entity(repositoryClass = FestivalTicketTypeRepository::class)
class FestivalTicketType : BaseEntity {
    /**
     * Primary key and ORM id. TicketFragment and TicketDetailFragment match tickets to types by
     * this value.
     */
    @Column @PrimaryKey @JvmField var identifier: String = ""
    @Column var name: String? = null
    @Column var color: String? = null
    @Column var image: ImageSet? = null
    @Column var published: Boolean = false

    override fun getId(): String = identifier
}

class FestivalTicketTypeRepository(databaseManager: BaseDatabaseManager) : BaseRepository<FestivalTicketType>(databaseManager)

interface TicketTypesService {
    @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/ticket_types")
    fun getTicketTypes(
        @Path("festivalRouteIdentifier") festivalRouteIdentifier: String,
        @Path("editionRouteIdentifier") editionRouteIdentifier: String,
        @Query("child_edition") childEdition: String?,
        @Query("p") page: Int?
    ): Call<ApiResult<FestivalTicketType>>
}
