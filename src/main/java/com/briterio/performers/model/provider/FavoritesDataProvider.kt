/*
 * Keeps three sets of string IDs (favorite artists, bookmarked performances and bookmarked POIs)
 * in memory and in one SharedPreferences file for the current edition. onCreate must run first,
 * because it loads the sets and looks up the reminder provider that the other methods rely on.
 * Each setter changes its set, sends a local broadcast for that kind, rewrites the stored set, and
 * for performances also creates or removes reminders. The cursor-backed collections query their
 * repository by the current IDs each time they are read.
 */
package com.briterio.performers.model.provider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.selrania.android.collections.collections.observable.CursorCollection

import com.briterio.base.model.api.Api
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.base.model.provider.DataProviders
import com.briterio.performers.model.database.entity.Artist
import com.briterio.performers.model.database.entity.Performance
import com.briterio.performers.model.database.repository.ArtistRepository
import com.briterio.performers.model.database.repository.PerformanceRepository
import com.briterio.pois.model.database.entity.Poi
import com.briterio.pois.model.database.repository.PoiRepository

/**
 * Keeps the favorite artists and the bookmarked performances and POIs of the current edition
 * in shared preferences and broadcasts their changes locally.
 */
class FavoritesDataProvider : DBDataProvider() {

    /**
     * Action names are the fully qualified class name plus a suffix, so the three kinds never
     * share an action.
     */
    companion object {
        val ACTION_ARTISTS = FavoritesDataProvider::class.java.name + ".artist"
        val ACTION_PERFORMANCES = FavoritesDataProvider::class.java.name + ".performance"
        val ACTION_POIS = FavoritesDataProvider::class.java.name + ".poi"

        val INTENT_FILTER_ARTISTS = IntentFilter(ACTION_ARTISTS)
        val INTENT_FILTER_PERFORMANCES = IntentFilter(ACTION_PERFORMANCES)
        val INTENT_FILTER_POIS = IntentFilter(ACTION_POIS)

        private const val KEY_ARTISTS = "artists"
        private const val KEY_PERFORMANCES = "performances"
        private const val KEY_POIS = "pois"
    }

    /**
     * Filled by loadFavorites. Reading it before onCreate throws because it is lateinit.
     */
    lateinit var favoriteArtistIds : MutableSet<String>
        private set


    private val artistRepository: ArtistRepository
        get() = getRepository(Artist::class.java) as ArtistRepository

    lateinit var bookmarkedPerformanceIds : MutableSet<String>
        private set
    lateinit var bookmarkedPoiIds : MutableSet<String>
        private set

    lateinit var reminderDataProvider  : ReminderDataProvider

    private val performanceRepository: PerformanceRepository
        get() = getRepository(Performance::class.java) as PerformanceRepository

    /**
     * Each read builds a new CursorCollection from a fresh query, so it reflects the IDs as they
     * are at that moment.
     */
    val bookmarkedPerformances: CursorCollection<Performance>
        get() = CursorCollection(performanceRepository, performanceRepository.cursorFindPerformancesById(bookmarkedPerformanceIds.toTypedArray()))

    private val poiRepository: PoiRepository
        get() = getRepository(Poi::class.java) as PoiRepository

    val bookmarkedPois: CursorCollection<Poi>
        get() = CursorCollection(poiRepository, poiRepository.cursorFindBy(*bookmarkedPoiIds.toTypedArray()))

    val favoriteArtists: CursorCollection<Artist>
        get() = CursorCollection(artistRepository, artistRepository.cursorFindByArtistId(favoriteArtistIds.toTypedArray()))

    override fun onCreate(context: Context) {
        super.onCreate(context)
        loadFavorites()
        reminderDataProvider = DataProviders.from(context).get(ReminderDataProvider::class.java)
        // These getters are evaluated only to call getRepository, and their results are discarded.
        artistRepository
        poiRepository
        performanceRepository
    }

    fun loadFavorites()
    {
        // A missing key yields null, which becomes an empty HashSet. On a first run all three sets
        // therefore start empty instead of null.
        favoriteArtistIds = getPrefs(Api.childEdition(context)).getStringSet(KEY_ARTISTS, null) ?: HashSet()
        bookmarkedPerformanceIds = getPrefs(Api.childEdition(context)).getStringSet(KEY_PERFORMANCES, null) ?: HashSet()
        bookmarkedPoiIds = getPrefs(Api.childEdition(context)).getStringSet(KEY_POIS, null) ?: HashSet()
    }

    fun isBookmarkedPerformance(id: Int): Boolean {
        return bookmarkedPerformanceIds.contains(id.toString())
    }

    fun isBookmarkedPoi(id: Int): Boolean {
        return bookmarkedPoiIds.contains(id.toString())
    }

    fun setBookmarkedPerformance(id: Int, isBookmarked: Boolean): Boolean {

        // IDs are stored as decimal strings. Adding a present ID or removing an absent one leaves
        // the set unchanged, but the broadcast and write still happen.
        if (isBookmarked) bookmarkedPerformanceIds.add(id.toString()) else bookmarkedPerformanceIds.remove(id.toString())
        // The broadcast is sent before the preferences write, so receivers should read the
        // in-memory set rather than the stored one.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_PERFORMANCES))

        // The key is removed, and then the current set is written in a second, separate apply.
        getPrefs(Api.childEdition(context)).edit().remove(KEY_PERFORMANCES).apply()
        getPrefs(Api.childEdition(context)).edit().putStringSet(KEY_PERFORMANCES, bookmarkedPerformanceIds).apply()

        // Reminders follow the bookmark state, so unbookmarking also drops the reminders for that
        // performance.
        if (isBookmarked)
            reminderDataProvider.createReminders(id)
        else
            reminderDataProvider.removeReminders(id)

        return isBookmarked
    }

    fun isFavoritedArtist(id: Int): Boolean {
        return favoriteArtistIds.contains(id.toString())
    }

    fun setFavoritedArtist(id: Int, isFavorited: Boolean): Boolean {
        if (isFavorited) favoriteArtistIds.add(id.toString()) else favoriteArtistIds.remove(id.toString())
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_ARTISTS))

        getPrefs(Api.childEdition(context)).edit().remove(KEY_ARTISTS).apply()
        getPrefs(Api.childEdition(context)).edit().putStringSet(KEY_ARTISTS, favoriteArtistIds).apply()

        if (isFavorited)
        {
            // The !! throws if the repository returns a null cursor.
            val performances   = performanceRepository.getObjectListFromCursor(performanceRepository.cursorFindPerformancesByArtistId(arrayOf(id.toString()))!!)

            // bookmark all of the artist's performances unless one of them is already bookmarked
            var hasBookmarkedPerformances = false
            for (performance in performances) {
                if (bookmarkedPerformanceIds.contains(performance.getId())) {
                    hasBookmarkedPerformances = true
                    break
                }
            }
            // Example: the artist has performances 5 and 7. If neither is bookmarked, both are
            // bookmarked, which sends two broadcasts and creates two sets of reminders. If 7 is
            // already bookmarked, nothing changes. Unfavoriting never unbookmarks performances.
            if (!hasBookmarkedPerformances)
                for (performance in performances)
                {
                    setBookmarkedPerformance(performance.id, true)
                }
        }

        return isFavorited
    }

    /**
     * Works like the performance setter but has no reminders.
     */
    fun setFavoritedPoi(id: Int, value: Boolean): Boolean {
        if (value) bookmarkedPoiIds.add(id.toString()) else bookmarkedPoiIds.remove(id.toString())
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_POIS))

        getPrefs(Api.childEdition(context)).edit().remove(KEY_POIS).apply()
        getPrefs(Api.childEdition(context)).edit().putStringSet(KEY_POIS, bookmarkedPoiIds).apply()
        return value
    }

    /**
     * Reads the stored set of any edition directly and ignores the in-memory set. A missing key
     * yields an empty set.
     */
    fun getFavoritePerformancesForEdition(edition: String): Set<String> {
        return getPrefs(edition).getStringSet(KEY_PERFORMANCES, HashSet())!!
    }

    /**
     * Affects only performances: no broadcast is sent and no reminders are removed.
     */
    fun clearFavorites() {
        bookmarkedPerformanceIds.clear()
        getPrefs(Api.childEdition(context)).edit().remove(KEY_PERFORMANCES).apply()
    }

    private fun getPrefs(edition: String?): SharedPreferences {
        // Edition "summer" maps to file "allfavorites-summer". A null edition becomes
        // "allfavorites-null" through the string template.
        return context.getSharedPreferences("allfavorites-$edition", Context.MODE_PRIVATE)
    }

    /**
     * Subscribers receive every change of that kind and must call unsubscribe to stop.
     */
    fun subscribeOnArtists(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, INTENT_FILTER_ARTISTS)
    }

    fun subscribeOnPerformances(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, INTENT_FILTER_PERFORMANCES)
    }

    fun subscribeOnPois(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, INTENT_FILTER_POIS)
    }

    fun unsubscribe(receiver: BroadcastReceiver) {
        // Unregisters the receiver from every filter it was registered with.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
