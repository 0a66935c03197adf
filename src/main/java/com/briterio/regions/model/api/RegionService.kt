/*
 * Declares the Retrofit call for an edition's regions, which returns an ApiResult of ApiRegion
 * items. The two route identifiers fill the path, and childEdition and page are sent as query
 * parameters.
 */
package com.briterio.regions.model.api

import com.briterio.base.model.api.ApiResult

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RegionService {

    /**
     * The regions of an edition. A null childEdition or page leaves that query parameter out.
     */
    @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/regions")
    fun getRegions(
            @Path("festivalRouteIdentifier") festivalRouteIdentifier: String,
            @Path("editionRouteIdentifier") editionRouteIdentifier: String,
            @Query("child_edition") childEdition: String?,
            @Query("p") page: Int?
    ): Call<ApiResult<ApiRegion>>
}
