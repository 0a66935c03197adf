/*
 * Declares a Retrofit endpoint that fetches one page of playlists for a festival edition,
 * optionally narrowed to a child edition. Retrofit leaves any null query argument out of the
 * request.
 */
package com.briterio.playlist.model.api

import com.briterio.base.model.api.ApiResult

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface PlaylistService {

    @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/playlists")
    fun getPlaylists(

            @Path(value = "festivalRouteIdentifier")
            festivalRouteIdentifier: String,

            @Path(value = "editionRouteIdentifier")
            editionRouteIdentifier: String,

            @Query("child_edition")
            childEdition: String?,

            @Query("p")
            page: Int?

    ): Call<ApiResult<Playlist>>
}
