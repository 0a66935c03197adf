/*
 * Holds one image or video entry of an album, read from JSON and stored with albumId pointing at
 * its parent album. imageSet prefers the video's image over the item's own image. isVideoType is
 * true only for "video", not for the vimeo or youtube types.
 */
package com.briterio.albums.model.entity

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.type.ImageSet

import com.briterio.albums.model.repository.AlbumItemRepository
import com.google.gson.annotations.SerializedName

@Entity(repositoryClass = AlbumItemRepository::class)
class AlbumItem : BaseEntity {

    companion object {
        const val TYPE_IMAGE = "image"
        const val TYPE_VIDEO = "video"
        const val TYPE_VIMEO = "vimeo"
        const val TYPE_YOUTUBE = "youtube"
    }

    // Renamed on the JVM to avoid clashing with BaseEntity.getId()
    @Column
    @PrimaryKey
    @get:JvmName("getId_2")
    var id: Int? = null
        private set

    @Column
    var title: String? = null
        private set

    @Column
    @SerializedName("subtitle")
    var description: String? = null
        private set

    @Column
    var type: String? = null
        private set

    @Column
    internal var image: ImageSet? = null
        private set

    @Column
    var video: MediaAlbumItem? = null
        private set

    @Column
    var albumId: String? = null

    /**
     * Defaults to true, unlike Album.published, so an item counts as published unless its data
     * sets the field to false.
     */
    @Column
    var published: Boolean = true

    @Column
    var deleted_at: String? = null

    @Column
    var modified_at: String? = null
        private set

    val imageSet: ImageSet?
        get() = video?.image ?: image

    val isVideoType: Boolean
        get() = type == TYPE_VIDEO

    /**
     * Returns the numeric id as text; an unset id gives "null".
     */
    override fun getId(): String {
        return id.toString()
    }
}
