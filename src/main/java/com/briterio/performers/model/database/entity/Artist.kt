package com.briterio.performers.model.database.entity

import android.text.TextUtils

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.OneToMany
import co.selrania.android.orm.annotation.PostLoad
import co.selrania.android.orm.annotation.PrePersist
import co.selrania.android.orm.annotation.PreUpdate
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.type.ImageSet

import com.briterio.base.model.model.MusicTrack
import com.briterio.edition.model.database.entity.Tags
import com.briterio.performers.model.database.repository.ArtistRepository
import com.briterio.tags.entity.EntityTagLink
import com.briterio.tags.entity.Tag
import com.briterio.tags.entity.asTagList
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import java.util.Vector

@Entity(repositoryClass = ArtistRepository::class)
class Artist(): BaseEntity {

    // Internal variables.
    // -------------------------------------------------------------------------

    /** Internal backing field for the artist ID. */
    @Column @PrimaryKey @JvmField var id: Int = 0

    /**
     * The artist ID.
     *
     * @see [PrimaryKey]
     */
    override fun getId(): String = id.toString()


    /** The artist's name. */
    @Column @JvmField var name: String? = null

    /**
     * The artist's biography.
     */
    @Column
    @JvmField
    var biography: String? = null


    /**
     * The main image.
     */
    @Column @JvmField var lineup_image: ImageSet? = null

    @Column
    @SerializedName("external_id")
    var external_id: String? = null


    /**
     * The ids of related artists in our API, stored as a comma separated string.
     */
    @Column private var related_artist_ids_string: String? = null

    /**
     * The ids of related artists, parsed from [related_artist_ids_string].
     */
    @JvmField var related_artists: List<Int>? = null

    /**
     * Whether this artist is currently published.
     */
    @Column @SerializedName("published") @JvmField var published: Boolean? = null

    /** The artists' links. */
    @Column @SerializedName("links") @JvmField var links: SocialLinks? = null


    /** The artist's tracks as JSON. */
    @Column @JvmField var tracks_json: String? = null

    /** The tracks parsed from [tracks_json], see [deserialise]. */
    @JvmField var tracks: List<MusicTrack>? = null

    /** The performances where this artist is listed in. */
    @OneToMany(mappedBy = "artist_id") @JvmField var performances: List<Performance>? = null

    /**
     * Local priority number.
     */
    @Column var priority: Int = 0

    @JvmField
    var deleted_at: String? = null

    /**
     * Local var used to determine if the artist is shown in the artist line-up.
     */
    @Column @JvmField var show_in_intake: Boolean = true
    @Column var show_in_artists: Boolean = true

    /**
     * Used to indicate whether the image should be shown in the artist list
     *
     * Possible values: [never]|[when_empty]|[always]
     */
    @SerializedName("hide_image_on_overview")
    @Column
    private var hideImageOnOverview: String? = null

    /**
     * Used to indicate whether the image should be shown in the artist detail
     *
     * Possible values: [never]|[when_empty]|[always]
     */
    @SerializedName("hide_image_on_detail")
    @Column
    private var hideImageOnDetail: String? = null

    @JvmField
    var modified_at: String = ""


    // External methods.
    // -------------------------------------------------------------------------

    fun deserialise(gson: Gson){
        // A null, empty or literal "[]" value skips Gson and yields an empty list. Any other text
        // is parsed as a list of tracks.
        tracks = if(TextUtils.isEmpty(tracks_json) || TextUtils.equals("[]", tracks_json)) Vector<MusicTrack>() else gson.fromJson(tracks_json, object : TypeToken<List<MusicTrack>>() {}.type)
    }


    // Public methods.
    // -------------------------------------------------------------------------

    fun getShouldShowImageOnOverview(): Boolean {
        // A null or unrecognised value shows the image.
        return when(hideImageOnOverview) {
            HIDE_IMAGE_NEVER -> true
            // With "when_empty", a null lineup_image also hides the image, because null == false
            // is false.
            HIDE_IMAGE_WHEN_EMPTY -> lineup_image?.isEmpty() == false
            HIDE_IMAGE_ALWAYS -> false
            // If we don't know the value just always return true.
            else -> true
        }
    }


    // Meta data methods.
    // -------------------------------------------------------------------------

    // Is this one of the headliners?
    fun guessIfHeadliner(): Boolean {
        // This returns true at the first performance with priority 5 or lower, so priorities 8 and
        // 3 give true. A null list, or an exception while iterating, gives false.
        try {
            performances?.forEach { performance ->
                if(performance.priority <= 5) return true
            }
        }
        catch (e: Exception){
        }
        return false
    }


    fun getShouldShowImageOnDetail(): Boolean {
        return when(hideImageOnDetail) {
            HIDE_IMAGE_NEVER -> true
            HIDE_IMAGE_WHEN_EMPTY -> lineup_image?.isEmpty() == false
            HIDE_IMAGE_ALWAYS -> false
            // If we don't know the value just always return true.
            else -> true
        }
    }


    /**
     * Artists can have multiple links to other Artists in our API.
     */
    @PostLoad fun onPostLoad(){
        // Entries that aren't integers are dropped, so "12,,x,7" becomes [12, 7]. A null or empty
        // string leaves related_artists null.
        this.related_artists = this.related_artist_ids_string?.let {
            if( it.isNotEmpty() ) {
                it.split(",").mapNotNull {
                    it.toIntOrNull()
                }.toMutableList()
            }
            else {
                null
            }
        }
    }

    /**
     * Artists can have multiple links to other Artists in our API.
     */
    @PrePersist @PreUpdate fun onPrePersist() {
        // This is the reverse of onPostLoad. A null list stores null. An empty list stores "",
        // which loads back as null.
        this.related_artist_ids_string = this.related_artists?.joinToString(",")

        // Both tag strings are rebuilt only when apiTags is set. Otherwise the stored values are
        // kept.
        apiTags?.let { tags ->
            searchableTags = ""
            filterableTags = ""
            if (!tags.isEmpty()) {
                tags.forEach { tag ->
                    val (key, title, _, _, isSearchable, _) = tag
                    if (isSearchable) {
                        searchableTags += " " + title
                    }
                    // Each key is prefixed with a space, so keys "a" and "b" give " a b".
                    filterableTags += " " + key

                }
            }
        }
    }

    @Column
    var filterableTags: String? = null

    /**
     * Contains the titles of all searchable tags, separated by spaces.
     * This field can be used for searching.
     */
    @Column
    var searchableTags: String? = null

    /**
     * @see [Tags]
     */
    @SerializedName("tags") var apiTags: Tags? = null

    @Transient
    @OneToMany(mappedBy = "artist_id") @JvmField var tagLinks: List<EntityTagLink>? = null
    val linkedTags: List<Tag>
        get() = tagLinks.asTagList()


    // Companion object.
    // -------------------------------------------------------------------------

    companion object {
        private const val HIDE_IMAGE_NEVER = "never"
        private const val HIDE_IMAGE_WHEN_EMPTY = "when_empty"
        private const val HIDE_IMAGE_ALWAYS = "always"

        // Factory method.
        /**
         * Creates an empty artist with id -1.
         */
        @JvmStatic fun createEmpty(): Artist = Artist().apply {
            // An id of -1 is what marks an artist as empty.
            this.id = -1
        }

    }





}
