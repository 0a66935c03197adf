/*
 * Retrofit interface for the albums of one festival edition. Both route identifiers fill the path,
 * and Retrofit leaves a null childEdition or page out of the query string. Each call yields an
 * ApiResult of Album.
 */
package com.briterio.albums.model.api

import com.briterio.albums.model.entity.Album
import com.briterio.base.model.api.ApiResult
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface AlbumService {

    @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/albums")
    fun getAlbums(
            @Path("festivalRouteIdentifier") festivalRouteIdentifier: String,
            @Path("editionRouteIdentifier") editionRouteIdentifier: String,
            @Query("child_edition") childEdition: String?,
            @Query("p") page: Int?
    ): Call<ApiResult<Album>>
}
