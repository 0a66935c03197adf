/*
 * Database entity and JSON model of a sponsor. The ORM stores the annotated columns through
 * SponsorsRepository, keyed by id. apiTags is filled only from the JSON field "tags"; it has no
 * column annotation, so it is not among the stored columns.
 */
package com.briterio.sponsors.model.entity

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.type.ImageSet
import com.briterio.edition.model.database.entity.Tags
import com.briterio.sponsors.model.repository.SponsorsRepository
import com.google.gson.annotations.SerializedName

/** A sponsor of the edition, as the API serves it; its tags are stored as [com.briterio.tags.entity.EntityTagLink]s. */
@Entity(repositoryClass = SponsorsRepository::class)
class Sponsors : BaseEntity {
    /**
     * Primary key, which getId also returns for the ORM.
     */
    @Column @PrimaryKey @JvmField var id: String = ""
    @Column var name: String? = null
    @Column var image: ImageSet? = null
    @Column var url: String? = null
    /**
     * Sort key; SponsorsRepository.getOrdered lists sponsors lowest priority first.
     */
    @Column var priority: Int = 0
    @Column var published: Boolean = false
    @Column var deleted_at: String? = null
    @Column var modified_at: String? = null
    @SerializedName("tags") var apiTags: Tags? = null

    override fun getId(): String = id
}
