/*
 * A Retrofit interface that fetches one edition by its festival and edition route identifiers. A
 * child edition can optionally narrow the response, and the response is parsed into Edition.
 */
package com.briterio.edition.model.api

import com.briterio.edition.model.database.entity.Edition

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface EditionService {

    /** The edition with its children; a null childEdition leaves the parameter out. */
    @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}")
    fun edition(
            @Path(value = "festivalRouteIdentifier")
            festivalRouteIdentifier: String,

            @Path(value = "editionRouteIdentifier")
            editionRouteIdentifier: String,

            @Query("child_edition")
            childEdition: String?
    ): Call<Edition>
}
