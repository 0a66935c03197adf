/*
 * Declares the artists endpoint for Retrofit, which builds the implementation; a call returns a
 * Call that the caller still has to execute or enqueue.
 */
package com.briterio.performers.model.api

import com.briterio.base.model.api.ApiResult
import com.briterio.performers.model.database.entity.Artist

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The path is resolved against the Retrofit base URL, and maxPerPage is sent on every call.
 */
interface ArtistService {

    /**
     * The artists of an edition with their performances. A null childEdition or page leaves that
     * query parameter out.
     */
    @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/artists")
    fun getArtists(
            @Path("festivalRouteIdentifier") festivalRouteIdentifier: String,
            @Path("editionRouteIdentifier") editionRouteIdentifier: String,
            @Query("child_edition") childEdition: String?,
            @Query("maxperpage") maxPerPage: Int,
            @Query("p") page: Int?
    ): Call<ApiResult<Artist>>
}
