/*
 * Keeps the local album tables in step with the API and answers album queries from them. onCreate
 * must run before sync, because it builds albumService. sync pages through the albums endpoint and
 * collects the albums. When paging completes, it deletes all stored albums, album items and album
 * tag links. It then stores each published, undeleted album with its visible items, tags and
 * links. Finally it sends a local broadcast of ACTION, which receivers registered through
 * subscribe pick up. Repositories are fetched from DBDataProvider on each access.
 */
package com.briterio.albums.model.provider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.selrania.android.collections.collections.observable.CursorCollection
import co.selrania.android.orm.base.BaseRepository
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService

import com.briterio.albums.model.api.AlbumService
import com.briterio.albums.model.entity.Album
import com.briterio.albums.model.entity.AlbumItem
import com.briterio.albums.model.repository.AlbumItemRepository
import com.briterio.albums.model.repository.AlbumRepository
import com.briterio.base.model.api.Api
import com.briterio.base.model.api.ApiResult
import com.briterio.base.model.api.PagedCall
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.edition.model.database.entity.asDbTag
import com.briterio.tags.entity.EntityTagLink
import com.briterio.tags.entity.Tag
import com.briterio.tags.repository.EntityTagLinkRepository

import java.util.Calendar

import retrofit2.Call

class AlbumDataProvider : DBDataProvider() {

    companion object {

        /**
         * The class name serves as both the broadcast action and the filter, so subscribers
         * receive only this provider's completion broadcast.
         */
        val ACTION = AlbumDataProvider::class.java.name
        val INTENT_FILTER = IntentFilter(ACTION)
    }

    private lateinit var albumService: AlbumService

    private val albumRepository: AlbumRepository
        get() = getRepository(Album::class.java) as AlbumRepository

    private val albumItemRepository: AlbumItemRepository
        get() = getRepository(AlbumItem::class.java) as AlbumItemRepository

    private val tagRepo: BaseRepository<Tag>
        get() = getRepository(Tag::class.java)

    private val tagLinkRepo: EntityTagLinkRepository
        get() = getRepository(EntityTagLink::class.java) as EntityTagLinkRepository

    override fun onCreate(context: Context) {
        super.onCreate(context)

        albumService = Api.get(context).create(AlbumService::class.java)
    }

    fun subscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, INTENT_FILTER)
    }

    /**
     * Must be given the same receiver that was passed to subscribe.
     */
    fun unsubscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    fun sync() {

        // Read once, then sent unchanged with every page request.
        val festival = Api.festival(context)
        val edition = Api.edition(context)
        val childEdition = Api.childEdition(context)

        try {

            val albums = mutableListOf<Album>()

            object : PagedCall<Album>() {

                override fun onCall(page: Int): Call<ApiResult<Album>> {
                    // The first page is requested with no page parameter; later pages pass their
                    // number.
                    return albumService.getAlbums(festival, edition, childEdition, if (page == 1) null else page)
                }

                // An album already collected (by equals) is not added again and returns true; a
                // new album is added and returns false.
                override fun onReceivedObject(album: Album, latestLocalChangeDate: Calendar?): Boolean {
                    if (albums.contains(album)) {
                        return true
                    }

                    albums.add(album)
                    return false
                }

                override fun onFailure(page: Int, error: java.lang.Exception) {
                    super.onFailure(page, error)
                    // Drops albums gathered from earlier pages once a page fails.
                    albums.clear()
                }

                override fun onCompleted() {
                    super.onCompleted()

                    // Local data is replaced in full, so albums gone from the API disappear; only
                    // tag links of type "album" are removed, and links of other types stay.
                    albumRepository.deleteAll()
                    albumItemRepository.deleteAll()
                    tagLinkRepo.deleteAllTagLinks("album")


                    // Every stored tag must have a slug, or the !! throws.
                    val dbTags = tagRepo.findAll().associateBy { it.slug!! }


                    // Only albums that are published and have no deleted_at are kept. Their
                    // itemCount counts items the same way: five items with one unpublished and one
                    // deleted give 3.
                    albums.filter { it.published && it.deleted_at.isNullOrEmpty() }
                            .forEach { album ->
                                album.itemCount = album.items?.filter { it.published && it.deleted_at.isNullOrEmpty() }?.size
                                        ?: 0

                                albumRepository.addOrReplace(album)


                                if (album.apiTags != null) {

                                    album.apiTags?.forEach {


                                        // An existing tag with the same slug is reused, so its
                                        // stored row is written back; otherwise the API tag is
                                        // converted.
                                        val tag = dbTags[it.slug] ?: it.asDbTag()
                                        tagRepo.addOrReplace(tag)

                                        val tagLink = EntityTagLink()
                                        tagLink.album_id = album.getId()
                                        tagLink.itemType = "album"
                                        tagLink.tag_id = tag.id

                                        // The key combines tag, type and album, so tag 7 on album
                                        // 12 gives "7-album-12", and a repeated pair replaces its
                                        // earlier link.
                                        tagLink.linkId = "${tagLink.tag_id}-${tagLink.itemType}-${tagLink.album_id}"

                                        tagLinkRepo.addOrReplace(tagLink)
                                    }
                                }

                                album.items?.filter { it.published && it.deleted_at.isNullOrEmpty() }
                                        ?.forEach {
                                            // Links the item to its album's string id, the value
                                            // findByAlbum later matches on.
                                            it.albumId = album.getId()
                                            albumItemRepository.addOrReplace(it)
                                        }

                            }

                    // Sent only after all writes, so receivers read the finished data.
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent(ACTION))
                }
            }.start(context, Album::class.java, "albums")
        } catch (e: Exception) {
            // Exceptions that reach this catch are logged and not rethrown, so sync returns
            // normally.
            ServiceProvider
                    .get(CrashLoggingService::class.java)
                    .logException(e)
        }

    }

    fun getAll(tagsFilter: String?, filterMode: String?): List<Album> {
        return albumRepository.getAllOrdered(tagsFilter, filterMode)
    }

    /**
     * Builds the key from albumId as text, where null becomes "null". The items come from the item
     * table, which holds only the visible items stored by sync, and are attached to the loaded
     * album.
     */
    fun getAlbum(albumId: Int?): Album {
        return albumRepository.select(albumId.toString()).let {
            it.items = albumItemRepository.findByAlbum("$albumId")
            it
        }
    }

    /**
     * Wraps the repository's search cursor, so results are read through the cursor rather than
     * copied into a list here.
     */
    fun searchAlbums(query: String): CursorCollection<Album> {

        return CursorCollection<Album>(
                albumRepository,
                albumRepository.cursorSearch(query)
        )
    }
}
