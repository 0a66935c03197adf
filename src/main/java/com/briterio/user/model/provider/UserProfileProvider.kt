/*
 * Collects the unsent recommendations, puts them with the generated user id into a JSON object,
 * and posts it synchronously on a new thread. Only a successful response marks them as sent. Any
 * exception goes to the crash logging service if one is registered, and the thread then ends.
 */
package com.briterio.user.model.provider

import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService
import com.briterio.base.CoreApp
import com.briterio.base.model.api.Api
import com.briterio.base.model.provider.DataProvider
import com.briterio.base.model.provider.DataProviders
import com.briterio.user.model.api.UserProfileService
import com.google.gson.JsonObject

/** Sends the user's profile (the app's user id and the recommendations not yet sent) to the API. */
class UserProfileProvider : DataProvider() {

    /** Sends on a worker thread what is not yet sent; what fails to send is tried again on the next sync. */
    fun syncUserProfile(): Thread = Thread {
        try {
            send()
        } catch (e: Exception) {
            ServiceProvider.get(CrashLoggingService::class.java)?.logException(e)
        }
    }.apply { start() }

    private fun send() {
        val recommendations = DataProviders.from(context).get(RecommendationsProvider::class.java)
        val unsent = recommendations.getAll().filter { !it.sent }
        // With nothing unsent, no request is made at all rather than one with an empty list.
        if (unsent.isEmpty()) return
        val profile = JsonObject()
        profile.addProperty("user_id", CoreApp.from(context).generatedUUID)
        profile.add("recommended_artists", Api.getGson().toJsonTree(unsent.map { mapOf("artist_id" to it.artist_id, "source" to it.source) }))
        val response = Api.get(context).create(UserProfileService::class.java)
            .sync(Api.festival(context), Api.edition(context), profile).execute()
        // Only the entries in this request are marked, so entries added while it ran go out in the
        // next sync; a non-2xx response leaves all of them unsent.
        if (response.isSuccessful) recommendations.markSent(unsent)
    }
}
