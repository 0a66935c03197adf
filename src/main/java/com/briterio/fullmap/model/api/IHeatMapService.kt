/*
 * Retrofit interface that loads heat map points for one festival edition. Both route identifiers
 * fill the URL path, and a null child edition leaves the child_edition query parameter out.
 */
package com.briterio.fullmap.model.api

import com.briterio.fullmap.model.model.HeatMapPoints
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface IHeatMapService {

    @GET(value = "events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/heatmap/points")
    fun getHeatMap(
        @Path(value = "festivalRouteIdentifier") festivalRouteIdentifier: String,
        @Path(value = "editionRouteIdentifier") editionRouteIdentifier: String,
        @Query(value = "child_edition") childEdition: String?,
    ): Call<HeatMapPoints>

}
