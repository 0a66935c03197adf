/*
 * Declares the feed card entity that the ORM stores through CardRepository, and the Retrofit
 * service that fetches one page of cards for a festival and edition route. CardDataProvider keeps
 * only cards that are published and have no deleted_at, and orders them by priority.
 */
package com.briterio.cards.model.entity

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.base.BaseRepository
import co.selrania.android.orm.type.ImageSet
import com.briterio.base.model.api.ApiResult
import com.briterio.edition.model.database.entity.ItemLink
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** A card of the news feed (a text, an image, a link), as the API serves it; shown by priority. */
@Entity(repositoryClass = CardRepository::class)
class Card : BaseEntity {
    /**
     * The primary key, which getId also returns.
     */
    @Column @PrimaryKey @JvmField var id: String = ""
    @Column var type: String? = null
    @Column var title: String? = null
    @Column var body: String? = null
    @Column var image: ImageSet? = null
    @Column var link: ItemLink? = null
    /**
     * The feed sorts on this value in ascending order.
     */
    @Column var priority: Int = 0
    @Column var published: Boolean = false
    /**
     * A card whose value is non-empty is dropped when synced cards are stored.
     */
    @Column var deleted_at: String? = null

    override fun getId(): String = id
}

class CardRepository(databaseManager: BaseDatabaseManager) : BaseRepository<Card>(databaseManager)

interface CardService {
    /**
     * Retrofit leaves out a query parameter whose value is null; the provider passes a null page
     * for the first page.
     */
    @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/cards")
    fun getCards(
        @Path("festivalRouteIdentifier") festivalRouteIdentifier: String,
        @Path("editionRouteIdentifier") editionRouteIdentifier: String,
        @Query("child_edition") childEdition: String?,
        @Query("p") page: Int?
    ): Call<ApiResult<Card>>
}
