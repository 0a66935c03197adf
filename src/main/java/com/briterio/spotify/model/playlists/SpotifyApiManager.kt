package com.briterio.spotify.model.playlists

import com.briterio.R
import com.briterio.base.model.provider.DataProvider
import com.briterio.spotify.model.SpotifyClient
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** The signed-in user's data at the Spotify Web API (R.string.spotify_api_url). */
class SpotifyApiManager : DataProvider() {
    private val client = OkHttpClient()

    /** The Spotify ids of the artists the user follows; empty when signed out or unreachable. */
    fun fetchFollowedArtists(): List<String> {
        val token = SpotifyClient.from(context).authenticator.accessToken ?: return emptyList()
        val ids = mutableListOf<String>()
        var next: String? = context.getString(R.string.spotify_api_url) + "v1/me/following?type=artist&limit=50"
        try {
            while (next != null) {
                val request = Request.Builder().url(next).header("Authorization", "Bearer $token").build()
                val artists = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return ids
                    JsonParser.parseString(response.body()!!.string()).asJsonObject.getAsJsonObject("artists")
                }
                artists.getAsJsonArray("items").forEach { ids.add(it.asJsonObject.get("id").asString) }
                next = artists.get("next")?.takeIf { !it.isJsonNull }?.asString
            }
        } catch (e: IOException) {
            // unreachable: what was read so far stands
        }
        return ids
    }
}
