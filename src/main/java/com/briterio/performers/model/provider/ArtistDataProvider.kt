package com.briterio.performers.model.provider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.util.Pair

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.selrania.android.collections.collections.observable.CursorCollection
import co.selrania.android.orm.base.BaseRepository
import co.selrania.android.orm.query.filter.AndFilter
import co.selrania.android.orm.query.filter.EqualsFilter
import co.selrania.android.orm.query.filter.InFilter
import co.selrania.android.orm.util.Order
import co.selrania.android.orm.util.OrderBy

import com.briterio.base.model.api.Api
import com.briterio.base.model.api.ApiResult
import com.briterio.base.model.api.PagedCall
import com.briterio.base.model.database.DatabaseUtils
import com.briterio.base.model.model.MusicTrack
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.base.model.provider.DataProviders
import com.briterio.edition.model.database.entity.asDbTag
import com.briterio.performers.model.api.ArtistService
import com.briterio.performers.model.database.entity.Artist
import com.briterio.performers.model.database.entity.Performance
import com.briterio.performers.model.database.entity.SocialLinks
import com.briterio.performers.model.database.repository.ArtistRepository
import com.briterio.performers.model.database.repository.PerformanceRepository
import com.briterio.tags.entity.EntityTagLink
import com.briterio.tags.entity.Tag
import com.briterio.tags.repository.EntityTagLinkRepository

import retrofit2.Call

import java.util.Calendar
import java.util.Vector

/**
 * Data provider responsible for loading artists and their performances, and
 * to retrieve the data from the local database.
 */
class ArtistDataProvider : DBDataProvider() {

    private lateinit var mArtistService: ArtistService
    private lateinit var favoritesDataProvider: FavoritesDataProvider

    /**
     * Each access calls getRepository again and casts the result. The cast fails if a different
     * repository type is registered for Artist.
     */
    private val artistRepository: ArtistRepository
        get() = getRepository(Artist::class.java) as ArtistRepository

    private val performanceRepository: PerformanceRepository
        get() = getRepository(Performance::class.java) as PerformanceRepository

    private val tagRepo: BaseRepository<Tag>
        get() = getRepository(Tag::class.java)

    private val tagLinkRepo: EntityTagLinkRepository
        get() = getRepository(EntityTagLink::class.java) as EntityTagLinkRepository



    override fun onCreate(context: Context) {
        super.onCreate(context)
        mArtistService = Api.get(this.context).create(ArtistService::class.java)
        favoritesDataProvider = DataProviders.from(context).get(FavoritesDataProvider::class.java)

        // Access the repositories once so they are set up right away
        artistRepository
        performanceRepository
        tagRepo
        tagLinkRepo
    }

    /**
     * Syncs the [Artist]s data with the API.
     *
     * This will also fetch its [Performance]s and store them in the database.
     */
    fun sync() {
        val festival = Api.festival(context)
        val edition = Api.edition(context)
        val childEdition = Api.childEdition(context)

        // get all stored performance ids once, instead of accessing the database for each individual performance
        val storedPerformanceIds = performanceRepository.storedPerformanceIds

        // load all stored tags once, keyed by their slug
        val tags = tagRepo.findAll().associateBy { it.slug!! }

        object : PagedCall<Artist>() {
            override fun onCall(page: Int): Call<ApiResult<Artist>> =
                    mArtistService.getArtists(festival, edition, childEdition, 50, if (page != 1) page else null)

            override fun onReceivedObject(artist: Artist, latestLocalChangeDate: Calendar?): Boolean {
                // Deleted and unpublished artists are handled alike: the artist, its performances
                // and its artist tag links are all removed.
                if (artist.deleted_at != null || artist.published == false) {
                    // Not published or deleted anymore, remove it
                    if (artist.deleted_at != null) {
                        // Only a real deletion date is announced. Unpublished artists announce
                        // nothing here.
                        announceModificationDate(artist.deleted_at)
                    }

                    artistRepository.deleteById(artist.id)
                    performanceRepository.deleteByArtistId(artist.getId())
                    tagLinkRepo.deleteTagLinks("artist", artist.id)
                } else {
                    announceModificationDate(artist.modified_at)

                    // Store performances separately
                    val isFavoritedArtist = favoritesDataProvider.isFavoritedArtist(artist.id)
                    artist.performances?.let { performances: List<Performance> ->
                        for (p in performances) {
                            if (p.deleted_at != null || !p.published || p.is_placeholder) {
                                performanceRepository.deleteById(p.id)
                            } else {
                                p.artist_id = artist.getId()
                                performanceRepository.addOrUpdate(p)

                                // automatically bookmark performances of a favorited artist that were not stored yet
                                if (isFavoritedArtist && !storedPerformanceIds.contains(p.getId())) {
                                    favoritesDataProvider.setBookmarkedPerformance(p.id, true)
                                }
                            }

                            // This check runs for every performance, including deleted or
                            // placeholder ones, and only ever clears the flag. One hidden
                            // performance hides the artist.
                            if (!p.show_in_intake) {
                                // Hide artist in intake if any of it's performances is hidden in intakes
                                artist.show_in_intake = false
                            }
                        }
                    }

                    val tracks = Vector<MusicTrack>()
                    artist.tracks?.let { list:List<MusicTrack> ->
                        for (track in list) {
                            // Only complete tracks are kept. tracks_json is built from this
                            // filtered list, so incomplete tracks are dropped from storage.
                            if (track.isComplete) {
                                tracks.add(track)
                            }
                        }
                    }

                    artist.links?.let { links: SocialLinks ->
                        links.website?.let {
                            links.website = it
                                    .replace("\n", "")
                                    .trim { c -> c <= ' ' }
                        }

                        // When links is null, the tracks keep their own Spotify and Deezer artist
                        // ids.
                        for (track in tracks) {
                            track.artist_spotify_id = links.spotifyArtistId
                            track.artist_deezer_id = links.deezerArtistId
                        }
                    }

                    // Existing links are cleared before re-adding, so tags removed from the API
                    // artist disappear locally.
                    tagLinkRepo.deleteTagLinks("artist", artist.id)

                    artist.apiTags?.let{
                        for (tag in it) {
                            var dbTag = tags.get(tag.slug)
                            if (dbTag == null) {
                                dbTag = tag.asDbTag()
                            }
                            tagRepo.addOrReplace(dbTag)

                            val link = EntityTagLink().apply {
                                artist_id = artist.id
                                itemType = "artist"
                                tag_id = dbTag!!.id
                                // The id is made from tag, type and artist, so re-adding the same
                                // link replaces it instead of duplicating it.
                                linkId = "${tag_id}-${itemType}-${artist_id}"
                            }
                            tagLinkRepo.addOrReplace(link)
                        }
                    }

                    // Tracks are stored as JSON. find() calls deserialise to turn stored fields
                    // back into objects.
                    artist.tracks_json = Api.getGson().toJson(tracks)

                    artistRepository.addOrUpdate(artist)
                }

                // Determine if we should continue loading more pages of artists
                val modified_at = if (TextUtils.isEmpty(artist.deleted_at)) artist.modified_at else artist.deleted_at!!
                // The returned value tells PagedCall whether to keep loading pages. It compares
                // this artist's change date with the latest local change.
                return isDateBeforeModifiedDate(modified_at, latestLocalChangeDate)
            }

            override fun onFailure(page: Int, error: Exception) {
                super.onFailure(page, error)
            }

            override fun onCompleted() {
                super.onCompleted()

                // Receivers registered through subscribe() are notified once paging completes.
                LocalBroadcastManager.getInstance(this@ArtistDataProvider.context)
                        .sendBroadcast(Intent(ACTION))
            }
        }.start(context, Artist::class.java, "artists")

        // Sync the reminders with the stored data
        DataProviders.from(context)
                .get(ReminderDataProvider::class.java)
                .syncRemindersWithData()
    }

    /**
     * Retrieve all artists currently stored in the database.
     *
     * @return [List] of [Artist]
     */
    fun getAll(): List<Artist> {
        return artistRepository.findAll()
    }

    /**
     * Gets the total performances in the database.
     *
     * @return count
     */
    fun getTotalPerformances(): Long {
        return performanceRepository.countBy(null)
    }

    /**
     * Retrieve a stored [Artist] instance and deserialise its stored fields.
     *
     * @param id The artist id
     * @return [Artist] or null
     */
    fun find(id: String): Artist? {
        val artist = artistRepository.findById(id) ?: return null
        val gson = Api.getGson()
        artist.deserialise(gson)
        return artist
    }

    /**
     * Checks if an [Artist] is currently in the database.
     *
     * @returns TRUE if the Artist exists in the database
     */
    fun has(id: String): Boolean {
        return artistRepository.exists(id)
    }


    /**
     * Retrieve a stored [Performance] instance.
     *
     * @param id The unique performance id
     * @return [Performance] or null
     */
    fun findPerformance(id: String): Performance? {
        return performanceRepository.findById(id)
    }

    fun subscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, INTENT_FILTER)
    }

    fun unsubscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(receiver)
    }

    /**
     * Get all the performances for the given artist ids
     *
     * @return [Collection] of [Performance] or null if empty artistIds provided
     */
    fun getByArtists(vararg artistIds: String): CursorCollection<Performance>? {
        // Returns null, not an empty collection, when no artist ids are given.
        return if (artistIds.isEmpty()) null else CursorCollection(
                performanceRepository,
                performanceRepository.cursorFindPerformancesByArtistId(arrayOf(*artistIds)))
    }

    /**
     * Gets all performances in the database for a day.
     *
     * @return [Collection] of [Performance]
     */
    fun getByDay(dayId: Int, tagsFilter: String?, filterMode: String?): CursorCollection<Performance> {
        return CursorCollection(performanceRepository, performanceRepository.cursorFindByDay(dayId, tagsFilter, filterMode))
    }


    fun hasLineup(dayId: Int, tagsFilter: String?, filterMode: String?): Boolean {
        return performanceRepository.hasLineup(dayId, tagsFilter, filterMode)
    }

    /**
     * Retrieve all stored performances for a specific day.
     *
     * @param dayId The id of the day
     * @return [Collection] of [Performance]
     */
    fun getLineup(dayId: Int, tagsFilter: String?, filterMode: String?): CursorCollection<Performance> {
        return CursorCollection(
                performanceRepository,
                performanceRepository.cursorFindLineup(dayId, tagsFilter, filterMode))
    }

    /**
     * Retrieve all stored performances for a specific day and stage.
     *
     * @return [Collection] of [Performance]
     */
    fun getLineup(dayId: Int, stageId: Int, tagsFilter: String?, filterMode: String?): CursorCollection<Performance> {
        return CursorCollection(performanceRepository, performanceRepository.cursorFindLineup(dayId, stageId, tagsFilter, filterMode))
    }

    /**
     * Retrieve stored [Artist]s for the master list of artists.
     *
     * @return [Collection] of [Artist]
     */
    fun getArtists(): CursorCollection<Artist> {
        return CursorCollection(artistRepository,
                artistRepository.cursorFindBy(HashMap<String, String>(), OrderBy.create("name", Order.ASC)))
    }

    /**
     * Retrieve stored [Artist]s for the lineup.
     *
     * @return [Collection] of [Artist]
     */
    fun getLineupArtists(tagsFilter: String?, filterMode: String?, favoritesOnly: Boolean): CursorCollection<Artist> {
        // Only artists flagged show_in_artists = "1" appear in the lineup.
        val additionalFilter = EqualsFilter("show_in_artists", "1")
        // Sorted by priority, and by name within the same priority.
        val orderBy1 = OrderBy.create("priority", Order.ASC)
        val orderBy2 = OrderBy.create("name", Order.ASC)
        val orderByOptions = arrayOf(orderBy1, orderBy2)

        // When the tag arguments yield a filter, it is combined with the show_in_artists filter.
        // Otherwise the show_in_artists filter is used alone.
        var tagFilter = DatabaseUtils.getTagsFilter(tagsFilter, filterMode)
        if (tagFilter != null) {
            tagFilter = AndFilter(additionalFilter, tagFilter)
        } else {
            tagFilter = additionalFilter
        }

        var filter = tagFilter
        if (favoritesOnly) {
            val favoritesDataProvider: FavoritesDataProvider = DataProviders.from(context).get(FavoritesDataProvider::class.java)
            // Limits results to favorite artist ids, matched against the _id column.
            filter = AndFilter(tagFilter, InFilter("_id", favoritesDataProvider.favoriteArtistIds.toList()))
        }

        return CursorCollection(artistRepository,
                artistRepository.select().where(filter).orderBy(*orderByOptions).cursor())
    }

    fun getCalendar(dayId: Int, tagsFilter: String?, filterMode: String?): CursorCollection<Performance> {
        return CursorCollection(performanceRepository,
                performanceRepository.cursorFindCalendar(dayId, tagsFilter, filterMode))
    }

    /**
     * Searches for stored Artists.
     *
     * @return [Collection] of [Artist]
     */
    fun search(query: String): CursorCollection<Artist> {
        return CursorCollection(artistRepository, artistRepository.cursorSearch(query))
    }

    fun getDayTimewindow(dayId: Int, tagsFilter: String?, filterMode: String?): Pair<Long, Long>? {
        return performanceRepository.findDayWindow(dayId, tagsFilter, filterMode)
    }

    fun deleteAll() {
        // Delete all artists and performances
        artistRepository.deleteAll()
        performanceRepository.deleteAll()
        // Only links whose item type is "artist" are removed. Links of other item types stay.
        tagLinkRepo.deleteAllTagLinks("artist")
    }

    companion object {

        /**
         * BroadcastReceiver action string to hook into the synchronise event.
         */
        val ACTION = ArtistDataProvider::class.java.name

        val INTENT_FILTER = IntentFilter(ACTION)
    }
}
