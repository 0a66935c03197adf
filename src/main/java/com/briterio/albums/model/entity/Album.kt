/*
 * Holds one album as it is read from the API's JSON and stored as a database row through
 * AlbumRepository. Before each insert or update, onPrePersist flattens the API tags into two
 * space-separated columns that can be searched and filtered. items, apiTags and tagLinks are not
 * columns; they are filled from JSON or from relations.
 */
package com.briterio.albums.model.entity

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.OneToMany
import co.selrania.android.orm.annotation.PrePersist
import co.selrania.android.orm.annotation.PreUpdate
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.type.ImageSet

import com.briterio.albums.model.repository.AlbumRepository
import com.briterio.edition.model.database.entity.Tags
import com.briterio.tags.entity.EntityTagLink
import com.google.gson.annotations.SerializedName

@Entity(repositoryClass = AlbumRepository::class)
class Album : BaseEntity {

    companion object {
        const val UITYPE_LIST = "list"
        const val UITYPE_GRID = "grid"
    }

    @Column
    @PrimaryKey
    @SerializedName("id")
    var albumId: String? = null
        private set

    @Column
    var name: String? = null
        private set

    @Column
    @SerializedName("cover_image")
    var image: ImageSet? = null
        private set

    @Column
    @SerializedName("show_in_albums")
    var showInAlbums: Boolean = false
        private set

    @Column
    @SerializedName("ui_type")
    var uiType: String? = null

    @Column
    var priority: Int = 0
        private set

    @Column
    var published: Boolean = false
        private set

    @Column
    var deleted_at: String? = null
        private set

    @Column
    var modified_at: String? = null
        private set

    @SerializedName("album_items")
    var items: List<AlbumItem>? = null

    @Column
    var filterableTags: String? = null

    @Column
    var searchableTags: String? = null

    @SerializedName("tags")
    var apiTags: Tags? = null

    /**
     * Not read from JSON; the sync sets it to the number of visible items.
     */
    @Column
    var itemCount = 0

    /**
     * Filled from the EntityTagLink rows whose album_id matches, and never serialized.
     */
    @OneToMany(mappedBy = "album_id")
    @Transient
    var tagLinks: List<EntityTagLink>? = null

    @PrePersist
    @PreUpdate
    fun onPrePersist() {

        // Runs only when apiTags is set, so a row loaded without API tags keeps its stored
        // strings, and an empty tag list resets both to "". Example: tags A (filter true, slug
        // "a") and B (filter false, slug "b") give searchableTags "A" and filterableTags "a b".
        apiTags?.let {
            searchableTags = ""
            filterableTags = ""

            if (it.isNotEmpty()) {
                searchableTags += it.filter { it.filter }.map { it.name }.joinToString(" ")
                filterableTags += it.map { it.slug }.joinToString(" ")
            }
        }
    }

    /**
     * Used as the string key elsewhere; a null albumId yields "null".
     */
    override fun getId() = albumId.toString()
}
