/*
 * Retrofit POST of a JSON profile to the edition's user_profile path; the response body comes back
 * as raw JSON, which nothing here interprets.
 */
package com.briterio.user.model.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface UserProfileService {
    @POST("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/user_profile")
    fun sync(
        @Path("festivalRouteIdentifier") festivalRouteIdentifier: String,
        @Path("editionRouteIdentifier") editionRouteIdentifier: String,
        @Body profile: JsonObject
    ): Call<JsonObject>
}
