/*
 * Keeps festival playlists and their tracks in a local database and answers every read from there.
 * sync() walks the paged remote service and collects the distinct playlists in memory. When paging
 * completes, it wipes the playlist, track and playlist tag-link tables, then rewrites the
 * published items together with their tags. It then sends a local broadcast so that receivers
 * registered through subscribe() can reload. onCreate must run before sync(), because it creates
 * the service that sync() calls.
 */
package com.briterio.playlist.model.provider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.selrania.android.collections.collections.observable.CursorCollection
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService

import com.briterio.base.model.api.Api
import com.briterio.base.model.api.PagedCall
import com.briterio.base.model.model.MusicPlaylist
import com.briterio.base.model.model.MusicTrack
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.edition.model.database.entity.asDbTag
import com.briterio.playlist.model.api.Playlist
import com.briterio.playlist.model.api.PlaylistService
import com.briterio.playlist.model.repository.MusicPlaylistRepository
import com.briterio.playlist.model.repository.MusicTrackRepository
import com.briterio.tags.entity.EntityTagLink
import com.briterio.tags.entity.Tag
import com.briterio.tags.repository.EntityTagLinkRepository
import com.briterio.tags.repository.TagRepository

import java.util.Calendar

/**
 * Provider to get playlists and tracks from database or external service.
 *
 */
class PlaylistDataProvider : DBDataProvider() {


    // The service used to fetch the playlists
    private lateinit var playlistService: PlaylistService

    /**
     * Rebuilds every playlist that has stored tracks and takes the first featured one. The result
     * is empty when no playlist is featured or the featured playlist has no stored tracks.
     */
    fun getFeaturedTracks(): Array<MusicTrack> {
        return getPlaylistsWithTracks().firstOrNull { it.featured }?.tracks?.toTypedArray() ?: arrayOf()
    }

    fun getFeaturedPlaylist(): MusicPlaylist? {
        return  getPlaylists().firstOrNull { it.featured }
    }

    fun isFeaturedPlaylistStream(): Boolean {
        // A null playlist or a null service compares unequal, so the result is false.
        return getFeaturedPlaylist()?.streamingService == "stream"
    }

    private fun getPlaylists(): Array<MusicPlaylist> {
        return playlistsRepository.findAll().toTypedArray()
    }

    private fun getTracks(): Array<MusicTrack> {
        return tracksRepository.findAll().toTypedArray()
    }

    private fun getPlaylistsWithTracks(): Array<Playlist> {
        return loadPlaylistsWithTracksFromDB().toTypedArray()
    }

    /**
     * Each access calls getRepository again and casts the result to the concrete repository type
     * it needs.
     */
    private val playlistsRepository get() = getRepository(MusicPlaylist::class.java) as MusicPlaylistRepository

    private val tracksRepository get() = getRepository(MusicTrack::class.java) as MusicTrackRepository

    private val tagRepo get() = getRepository(Tag::class.java) as TagRepository

    private val tagLinkRepo get() = getRepository(EntityTagLink::class.java) as EntityTagLinkRepository

    /**
     * Initializes the dataProvider.
     *
     * @param context
     */
    override fun onCreate(context: Context) {
        super.onCreate(context)

        playlistService = Api.get(context).create(PlaylistService::class.java)

        //Ensure they exist.
        playlistsRepository
        // These bare reads run each getter so that all four repositories are resolved when the
        // provider is created.
        tracksRepository
        tagRepo
        tagLinkRepo
    }

    /**
     * Filtering by tags and mode happens inside the repository cursor; the collection reads rows
     * from that cursor.
     */
    fun getDisplayablePlaylistsCollection(tagsFilter: String?, filterMode: String?): CursorCollection<MusicPlaylist> {
        val cursor = playlistsRepository.cursorPublishedAndDisplayable(tagsFilter, filterMode)

        return CursorCollection(playlistsRepository, cursor)
    }

    fun searchPlaylist(query: String): CursorCollection<MusicPlaylist> {
        val cursor = playlistsRepository.cursorSearch(query)

        return CursorCollection(playlistsRepository, cursor)
    }

    fun searchPlaylistById(playlistId: String): MusicPlaylist? {
        return getPlaylists().firstOrNull { it.id == playlistId }
    }

    /**
     * Matches on the playlist id rendered as text, so an id of 42 matches "42".
     */
    fun getTracksForPlaylist(playlistId: String): Array<MusicTrack> {
         return getPlaylistsWithTracks().firstOrNull { it.id?.toString() == playlistId }?.tracks?.toTypedArray() ?: arrayOf()
    }

    fun isPlaylistStream(playlistId: String): Boolean {
        return searchPlaylistById(playlistId)?.streamingService == "stream"
    }

    fun subscribe(receiver: BroadcastReceiver) {
        // Receivers only get the ACTION broadcast sent at the end of a successful sync().
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, INTENT_FILTER)
    }

    fun unsubscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    /**
     * Synchronizes playlists with the http service.
     */
    fun sync() {
        // Reads the provider context once so the callbacks below all use the same instance.
        val context = context

        val festivalId = Api.festival(context)
        val editionId = Api.edition(context)
        val childEditionId = Api.childEdition(context)


        try {
            val playlists = arrayListOf<Playlist>()

            object : PagedCall<Playlist>() {
                // Page 1 is requested without a "p" parameter; later pages pass their number, for
                // example p=2.
                override fun onCall(page: Int) = playlistService.getPlaylists(festivalId, editionId, childEditionId, if (page == 1) null else page)

                override fun onReceivedObject(playlist: Playlist, latestLocalChangeDate: Calendar?): Boolean {

                    // Duplicate detection relies on Playlist equality, and the result tells
                    // PagedCall whether the item was already seen.
                    if (playlists.contains(playlist)) {
                        return true //Already existed.
                    } else {
                        playlists.add(playlist)
                        return false //New item
                    }
                }

                override fun onFailure(page: Int, error: Exception) {
                    super.onFailure(page, error)
                    // Drops every playlist gathered so far, so a failed page leaves no partial
                    // list behind.
                    playlists.clear()
                }

                override fun onCompleted() {
                    super.onCompleted()

                    // Everything is deleted before inserting, so local data is fully replaced
                    // rather than merged. Unpublished playlists and incomplete tracks disappear
                    // from the database.
                    tracksRepository.deleteAll()
                    playlistsRepository.deleteAll()
                    tagLinkRepo.deleteAllTagLinks("musicplaylist")

                    val allTags = tagRepo.findAll()
                    // The !! throws if any stored tag has no slug.
                    val dbTagsBySlug = allTags.associateBy { it.slug!! }

                    val (allPlaylists, allTracks) = splitToPlaylistAndTracks(playlists)
                    // Reset unused local list, cause at this point data migrated to DB.
                    playlists.clear()

                    // Tracks are filtered on their own flags, so a complete, published track is
                    // stored even when its playlist is unpublished.
                    allTracks.filter { it.isComplete() && it.published }.forEach {
                        tracksRepository.addOrReplace(it)
                    }

                    allPlaylists.filter { it.published }.forEach { musicPlaylist ->
                        playlistsRepository.addOrReplace(musicPlaylist)
                        tagLinkRepo.deleteTagLinks("musicplaylist", musicPlaylist.id)

                        musicPlaylist.apiTags?.let { apiTags ->
                            apiTags.forEach { apiTag ->
                                val dbTag = dbTagsBySlug[apiTag.slug] ?: apiTag.asDbTag()

                                tagRepo.addOrReplace(dbTag)

                                val link = EntityTagLink().apply {
                                    musicplaylist_id = musicPlaylist.id
                                    itemType = "musicplaylist"
                                    tag_id = dbTag.id
                                    // For example, tag 7 on playlist 42 gives
                                    // "7-musicplaylist-42". The same pair always yields the same
                                    // key.
                                    linkId = "$tag_id-$itemType-$musicplaylist_id"
                                }

                                tagLinkRepo.addOrReplace(link)
                            }
                        }
                    }

                    // Sent only after all writes, so subscribers that reload see the new data.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION))
                }
            }.start(context, Playlist::class.java, "playlists")

        } catch (e: Exception) {
            // Exceptions raised while building or starting the paged call are logged instead of
            // propagated.
            ServiceProvider.get(CrashLoggingService::class.java).logException(e)
        }

    }

    private fun loadPlaylistsWithTracksFromDB(): List<Playlist> {
        return mutableListOf<Playlist>().apply {
            // Tracks are grouped by the playlistId written in splitToPlaylistAndTracks and matched
            // to internalPlaylistId. Playlists without tracks produce no entry, and groups with no
            // matching playlist are skipped.
            getTracks().groupBy { it.playlistId }.forEach { (internalId, tracks) ->
                val playlist = getPlaylists().firstOrNull { it.internalPlaylistId == internalId } ?: return@forEach

                // The first conversion is only used to read the playlist images. The second
                // conversion attaches the tracks.
                val bindedTracks = bindImagesFromPlaylist(tracks, Playlist.fromMusicPlaylist(playlist))

                add(Playlist.fromMusicPlaylist(playlist, bindedTracks))
            }
        }
    }

    private fun bindImagesFromPlaylist(tracks: List<MusicTrack>, playlist: Playlist): List<MusicTrack> {
        // apply changes the tracks in place, so both maps return the same objects with both images
        // set.
        return tracks.map { t: MusicTrack -> t.apply { backgroundImage = playlist.playerBackgroundImage?.highest } }
                     .map { t: MusicTrack -> t.apply { playerIcoImage = playlist.playerIconImage?.highest } }
    }

    private fun splitToPlaylistAndTracks(playlists: List<Playlist>): Pair<List<MusicPlaylist>, List<MusicTrack>> {
        val allPlaylists = mutableListOf<MusicPlaylist>()
        val allTracks = mutableListOf<MusicTrack>()
        playlists.forEach {

            allPlaylists.add(MusicPlaylist.fromPlaylist(it))
            it.tracks.forEach { track ->
                track.playlistId = it.id?.toString() ?: it.title
                track.externalPlaylistId = it.externalPlaylistId
                track.backgroundImage = it.playerBackgroundImage?.highest
                track.playerIcoImage = it.playerIconImage?.highest
                allTracks.add(track)
            }
        }
        return allPlaylists to allTracks
    }

    companion object {
        /**
         * The fully qualified class name serves as the broadcast action, and INTENT_FILTER matches
         * only that action.
         */
        val ACTION = PlaylistDataProvider::class.java.name

        val INTENT_FILTER: IntentFilter = IntentFilter(ACTION)
    }

}
