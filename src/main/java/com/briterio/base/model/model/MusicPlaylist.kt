/*
 * Maps a music playlist to a persisted, serializable entity that stores its metadata and image
 * URLs at fixed sizes. The companion's fromPlaylist copies an API Playlist into a new instance and
 * parks its tags in apiTags. Before each insert or update, onPrePersist flattens those tags into
 * two space-separated string columns. Equality and hashing use the id, flag, priority, service,
 * URI and image fields, so title, subtitle and the tag fields never change whether two instances
 * match.
 */
package com.briterio.base.model.model

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.OneToMany
import co.selrania.android.orm.annotation.PrePersist
import co.selrania.android.orm.annotation.PreUpdate
import co.selrania.android.orm.base.BaseEntity

import com.briterio.edition.model.database.entity.Tags
import com.briterio.playlist.model.api.Playlist
import com.briterio.playlist.model.repository.MusicPlaylistRepository
import com.briterio.tags.entity.EntityTagLink
import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Entity(
    repositoryClass = MusicPlaylistRepository::class,
)
class MusicPlaylist : BaseEntity, Serializable {
    /**
     * Lateinit: equals, hashCode and getId all read it, so any of them throws if called before it
     * is assigned; fromPlaylist always assigns it.
     */
    @Column
    @SerializedName("internal_playlist_id")
    lateinit var internalPlaylistId: String

    @Column
    @SerializedName("external_playlist_id")
    var externalPlaylistId: String? = null

    @Column
    var title: String? = null

    @Column
    var subtitle: String? = null

    @Column
    var published: Boolean = false

    @Column
    var featured: Boolean = false

    @Column
    @SerializedName("show_in_playlists")
    var showInPlaylists: Boolean = false

    @Column
    var priority: Int = 0

    @Column
    @SerializedName("streaming_service")
    var streamingService: String? = null

    @Column
    @SerializedName("playlist_uri")
    var playlistUri: String? = null

    @Column
    var image_100: String? = null

    @Column
    var image_300: String? = null

    @Column
    var image_640: String? = null

    @Column
    var pl_bg_img_720: String? = null

    @Column
    var pl_bg_img_1080: String? = null

    @Column
    var pl_bg_img_1500: String? = null

    @Column
    var pl_ico_img_50: String? = null

    @Column
    var pl_ico_img_75: String? = null

    @Column
    var pl_ico_img_100: String? = null


    /**
     * The Kotlin Transient marks the backing field transient, so Java serialization of this
     * Serializable entity skips the links.
     */
    @OneToMany(mappedBy = "musicplaylist_id")
    @Transient
    var tagLinks: MutableList<EntityTagLink>? = null

    /**
     * Has no Column, so it is never stored itself; it only feeds onPrePersist.
     */
    var apiTags: Tags? = null

    @Column
    var searchableTags: String? = null

    @Column
    var filterableTags: String? = null

    /**
     * Any field added here must also be added to hashCode, or equal instances could hash
     * differently.
     */
    override fun equals(other: Any?): Boolean =
        other is MusicPlaylist &&
        other.internalPlaylistId == internalPlaylistId &&
        other.externalPlaylistId == externalPlaylistId &&
        other.published == published &&
        other.featured == featured &&
        other.showInPlaylists == showInPlaylists &&
        other.priority == priority &&
        other.streamingService == streamingService &&
        other.playlistUri == playlistUri &&
        other.image_100 == image_100 &&
        other.image_300 == image_300 &&
        other.image_640 == image_640 &&
        other.pl_bg_img_720 == pl_bg_img_720 &&
        other.pl_bg_img_1080 == pl_bg_img_1080 &&
        other.pl_bg_img_1500 == pl_bg_img_1500 &&
        other.pl_ico_img_50 == pl_ico_img_50 &&
        other.pl_ico_img_75 == pl_ico_img_75 &&
        other.pl_ico_img_100 == pl_ico_img_100

    @PrePersist
    @PreUpdate
    fun onPrePersist() {
        val tags = apiTags
        // A null apiTags, as on an entity not built by fromPlaylist, leaves both stored tag
        // strings as they were.
        if (tags != null) {
            // Resetting first means a non-null but empty tag set clears both columns to empty
            // strings.
            searchableTags = ""
            filterableTags = ""
            if (tags.isNotEmpty()) {
                // Names come only from tags whose filter flag is true, while slugs come from every
                // tag. For example, Rock/rock (filter true) and Jazz/jazz (filter false) give
                // searchable "Rock" and filterable "rock jazz".
                searchableTags += tags.filter { it.filter }.joinToString(" ") { it.name }
                filterableTags += tags.joinToString(" ") { it.slug }
            }
        }
    }

    /**
     * Folds the fields in with a multiplier of 31, counting nulls as 0 and adding priority as the
     * raw Int.
     */
    override fun hashCode(): Int {
        var result = internalPlaylistId.hashCode()
        result = 31 * result + (externalPlaylistId?.hashCode() ?: 0)
        result = 31 * result + published.hashCode()
        result = 31 * result + featured.hashCode()
        result = 31 * result + showInPlaylists.hashCode()
        result = 31 * result + (streamingService?.hashCode() ?: 0)
        result = 31 * result + (playlistUri?.hashCode() ?: 0)
        result = 31 * result + priority
        result = 31 * result + (image_100?.hashCode() ?: 0)
        result = 31 * result + (image_300?.hashCode() ?: 0)
        result = 31 * result + (image_640?.hashCode() ?: 0)
        result = 31 * result + (pl_bg_img_720?.hashCode() ?: 0)
        result = 31 * result + (pl_bg_img_1080?.hashCode() ?: 0)
        result = 31 * result + (pl_bg_img_1500?.hashCode() ?: 0)
        result = 31 * result + (pl_ico_img_50?.hashCode() ?: 0)
        result = 31 * result + (pl_ico_img_75?.hashCode() ?: 0)
        result = 31 * result + (pl_ico_img_100?.hashCode() ?: 0)
        return result
    }

    /**
     * Uses the internal playlist id as the entity key.
     */
    override fun getId(): String = internalPlaylistId

    /** The id in the property form its Kotlin callers read; renamed on the JVM beside BaseEntity.getId(). */
    @get:JvmName("getId_2")
    val id: String
        get() = internalPlaylistId

    companion object {

        // Conversion

        @JvmStatic
        fun fromPlaylist(playlist: Playlist): MusicPlaylist {
            val instance = MusicPlaylist()

            // Prefers the numeric id and falls back to the external id, then to an empty string.
            // For example, id 42 with no external id gives "42" for both fields. Id null with
            // external "abc" gives "abc" for both. Both null gives internal "" and external null.
            instance.internalPlaylistId = playlist.id?.toString() ?: playlist.externalPlaylistId ?: ""
            instance.externalPlaylistId = playlist.externalPlaylistId ?: playlist.id?.toString()
            instance.title = playlist.title
            instance.subtitle = playlist.subtitle
            instance.published = playlist.published
            instance.featured = playlist.featured
            instance.showInPlaylists = playlist.showInPlaylists
            instance.priority = playlist.priority
            instance.streamingService = playlist.streamingService
            instance.playlistUri = playlist.playlistUri
            // Each size is null when the playlist has no image object at all.
            instance.image_100 = playlist.image?.`100`
            instance.image_300 = playlist.image?.`300`
            instance.image_640 = playlist.image?.`640`
            instance.pl_bg_img_720 = playlist.playerBackgroundImage?.`720`
            instance.pl_bg_img_1080 = playlist.playerBackgroundImage?.`1080`
            instance.pl_bg_img_1500 = playlist.playerBackgroundImage?.`1500`
            instance.pl_ico_img_50 = playlist.playerIconImage?.`50`
            instance.pl_ico_img_75 = playlist.playerIconImage?.`75`
            instance.pl_ico_img_100 = playlist.playerIconImage?.`100`
            // The tags are turned into searchableTags and filterableTags only when the entity is
            // persisted or updated.
            instance.apiTags = playlist.tags

            return instance
        }
    }
}
