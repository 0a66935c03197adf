/*
 * Retrofit endpoint for one locale's texts, addressed by festival, edition and locale path
 * segments; the call comes back unexecuted, so the caller chooses when and how to run it.
 */
package com.briterio.toa.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/** The app's texts as the festival changed them, per locale: string name → text. */
interface TranslationOverAirApi {
    @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/translations/{locale}")
    fun fetchTranslations(
        @Path("festivalRouteIdentifier") festivalRouteIdentifier: String,
        @Path("editionRouteIdentifier") editionRouteIdentifier: String,
        @Path("locale") locale: String
    ): Call<HashMap<String, String?>>
}
