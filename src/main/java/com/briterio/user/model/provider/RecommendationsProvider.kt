/*
 * Keeps the recommendations as one JSON array in private preferences: each call reads and parses
 * the whole list, changes it and writes it back. Every read and write is synchronized on the
 * provider, so an add and a markSent on different threads cannot drop each other's change.
 */
package com.briterio.user.model.provider

import android.content.Context
import com.briterio.base.model.api.Api
import com.briterio.base.model.provider.DataProvider
import com.google.gson.reflect.TypeToken

/**
 * The festival artists recommended to the user (such as those the user follows on Spotify), each with its source,
 * kept until the user profile sync has sent them.
 */
class RecommendationsProvider : DataProvider() {

    class Recommendation(val artist_id: Int, val source: String, var sent: Boolean = false)

    private val prefs get() = context.getSharedPreferences("recommendations", Context.MODE_PRIVATE)

    @Synchronized
    fun getAll(): List<Recommendation> = Api.getGson().fromJson<List<Recommendation>>(
        prefs.getString("list", "[]"), object : TypeToken<List<Recommendation>>() {}.type
    )

    @Synchronized
    private fun save(list: List<Recommendation>) {
        prefs.edit().putString("list", Api.getGson().toJson(list)).apply()
    }

    /** Adds the artists not yet recommended from this source. */
    @Synchronized
    fun addArtistIds(artistIds: List<Int>, source: String) {
        val list = getAll().toMutableList()
        // An entry counts as present only for the same artist id and source together, so artist 7
        // already stored from one source can still be added from another.
        artistIds.filter { id -> list.none { it.artist_id == id && it.source == source } }
            .forEach { list.add(Recommendation(it, source)) }
        save(list)
    }

    @Synchronized
    fun markSent(sent: List<Recommendation>) {
        // Matches by artist id and source, because the given list holds objects from an earlier
        // read; entries added since then stay unsent.
        save(getAll().onEach { r -> if (sent.any { it.artist_id == r.artist_id && it.source == r.source }) r.sent = true })
    }
}
