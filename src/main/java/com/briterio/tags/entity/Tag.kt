/*
 * ORM entity for one tag, keyed by id, which getId also returns for the ORM.
 */
package com.briterio.tags.entity

import co.selrania.android.orm.annotation.Column
import co.selrania.android.orm.annotation.Entity
import co.selrania.android.orm.annotation.PrimaryKey
import co.selrania.android.orm.base.BaseEntity
import com.briterio.tags.repository.TagRepository

/** A tag of artists, places and other items, stored once per slug (its id) and linked by [EntityTagLink]s. */
@Entity(repositoryClass = TagRepository::class)
class Tag : BaseEntity {
    @Column @PrimaryKey @JvmField var id: String = ""
    @Column var slug: String? = null
    @Column var name: String? = null
    @Column var color: String? = null
    @Column var textColor: String? = null
    /**
     * A new tag is visible and has priority 0 until stored or parsed data says otherwise.
     */
    @Column var visible: Boolean = true
    @Column var priority: Int = 0

    override fun getId(): String = id
}
