/*
 * Blocking calls to the Spotify Web API for the signed-in user, all built on call(). call() adds
 * the bearer token, runs the request with OkHttp and turns any failure into null. The list methods
 * follow Spotify's paging by requesting each page's "next" URL until it is null. The write methods
 * report success as a Boolean, meaning call() returned a non-null answer.
 */
package com.briterio.spotify.model.playlists

import com.briterio.R
import com.briterio.base.model.api.Api
import com.briterio.base.model.provider.DataProvider
import com.briterio.base.model.provider.DataProviders
import com.briterio.musicplayer.player.presenters.FavoritesMusicPlayerServicePresenter
import com.briterio.playlist.model.provider.PlaylistDataProvider
import com.briterio.spotify.model.SpotifyClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

/** The signed-in user's data at the Spotify Web API (R.string.spotify_api_url). Calls block: run them off the main thread. */
class SpotifyApiManager : DataProvider() {
    private val client = OkHttpClient()

    private val jsonType = MediaType.parse("application/json")

    /** The Spotify ids of the artists the user follows; empty when signed out or unreachable. */
    fun fetchFollowedArtists(): List<String> {
        val ids = mutableListOf<String>()
        // Paging loop: each answer's "next" is the full URL of the following page, or JSON null on
        // the last page. A failed page returns the ids gathered so far.
        var next: String? = context.getString(R.string.spotify_api_url) + "v1/me/following?type=artist&limit=50"
        while (next != null) {
            val artists = call(Request.Builder().url(next))?.getAsJsonObject("artists") ?: return ids
            artists.getAsJsonArray("items").forEach { ids.add(it.asJsonObject.get("id").asString) }
            next = artists.get("next")?.takeIf { !it.isJsonNull }?.asString
        }
        return ids
    }

    /** The user's playlists that a track can be added to (their own), as id to name. */
    fun fetchOwnPlaylists(): List<Pair<String, String>> {
        // The user's own id, used to keep only the playlists they own.
        val me = call(Request.Builder().url(url("v1/me")))?.get("id")?.asString ?: return emptyList()
        val playlists = mutableListOf<Pair<String, String>>()
        var next: String? = url("v1/me/playlists?limit=50")
        while (next != null) {
            // A failed page ends the loop with the playlists found so far.
            val page = call(Request.Builder().url(next)) ?: return playlists
            page.getAsJsonArray("items").map { it.asJsonObject }
                .filter { it.getAsJsonObject("owner").get("id").asString == me }
                .forEach { playlists.add(it.get("id").asString to it.get("name").asString) }
            next = page.get("next")?.takeIf { !it.isJsonNull }?.asString
        }
        return playlists
    }

    /** Follows the festival's playlist (the featured playlist's Spotify id). */
    fun followFestivalPlaylist(): Boolean {
        // Without a featured playlist, or without a Spotify id for it, there is nothing to follow.
        val playlistId = DataProviders.from(context).get(PlaylistDataProvider::class.java).getFeaturedPlaylist()?.externalPlaylistId ?: return false
        // Sent with an empty JSON object as the body. A blank answer still counts as success,
        // because call() reads it as an empty object.
        return call(Request.Builder().url(url("v1/playlists/$playlistId/followers")).put(body(JsonObject()))) != null
    }

    /** Saves the user's favourite tracks as a new playlist named after the festival app. */
    fun createFestivalPlaylist(): Boolean {
        val me = call(Request.Builder().url(url("v1/me")))?.get("id")?.asString ?: return false
        val request = JsonObject().apply { addProperty("name", context.getString(R.string.applicationName)) }
        val playlist = call(Request.Builder().url(url("v1/users/$me/playlists")).post(body(request))) ?: return false
        val presenter = FavoritesMusicPlayerServicePresenter()
        // The presenter is started only to read the favourite tracks and is stopped right after.
        presenter.onCreate(context)
        // Only Spotify track URIs can be added; other favourites are left out.
        val uris = presenter.tracks.mapNotNull { it.track_uri }.filter { it.startsWith("spotify:track:") }
        presenter.onStop()
        // With no such tracks, the new empty playlist still counts as created.
        return uris.isEmpty() || addTracks(playlist.get("id").asString, uris)
    }

    /** Adds the track (its Spotify id) to the user's playlist. */
    fun addTrackToPlaylist(playlistId: String, trackId: String): Boolean = addTracks(playlistId, listOf("spotify:track:$trackId"))

    private fun addTracks(playlistId: String, uris: List<String>): Boolean {
        // The body is {"uris": [...]}. For addTrackToPlaylist("p1", "abc") it is
        // {"uris":["spotify:track:abc"]}, posted to v1/playlists/p1/tracks.
        val request = JsonObject().apply { add("uris", Api.getGson().toJsonTree(uris)) }
        return call(Request.Builder().url(url("v1/playlists/$playlistId/tracks")).post(body(request))) != null
    }

    /**
     * Joined without a separator, relying on the base URL ending with a slash.
     */
    private fun url(path: String) = context.getString(R.string.spotify_api_url) + path

    private fun body(json: JsonObject) = RequestBody.create(jsonType, json.toString())

    /** The answer's JSON object; null when signed out, refused or unreachable. */
    private fun call(request: Request.Builder): JsonObject? {
        // No access token means signed out, and no request is sent.
        val token = SpotifyClient.from(context).authenticator.accessToken ?: return null
        return try {
            client.newCall(request.header("Authorization", "Bearer $token").build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val text = response.body()!!.string()
                // A blank body gives an empty object instead of null, so calls that answer without
                // content still succeed.
                if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            }
        } catch (e: IOException) {
            null
        }
    }
}
