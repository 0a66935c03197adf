/*
 * ORM entity that joins one tag to one item. itemType tells which of the per-type id columns holds
 * the item, and the tag is loaded lazily through tag_id.
 */
package com.briterio.tags.entity

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.ManyToOne
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.base.LazyEntity
import com.briterio.tags.repository.EntityTagLinkRepository

/**
 * Links a [Tag] to one item: the item's id is in the column `<itemType>_id` ("artist" → artist_id);
 * [linkId] is "<tag_id>-<itemType>-<item id>".
 */
@Entity(repositoryClass = EntityTagLinkRepository::class)
class EntityTagLink : BaseEntity {
    /**
     * For example, tag "t1" on artist 42 has linkId "t1-artist-42" and artist_id 42.
     */
    @Column @PrimaryKey var linkId: String = ""
    @Column var itemType: String = ""
    @Column var tag_id: String? = null
    @ManyToOne(mappedBy = "tag_id") var tag: LazyEntity<Tag>? = null

    @Column var artist_id: Int? = null
    @Column var poi_id: Int? = null
    /**
     * SponsorsRepository filters on this column together with itemType 'sponsor'.
     */
    @Column var sponsor_id: String? = null
    @Column var album_id: String? = null
    @Column var musicplaylist_id: String? = null

    override fun getId(): String = linkId
}
