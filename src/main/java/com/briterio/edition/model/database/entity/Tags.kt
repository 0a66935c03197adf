/*
 * Holds the API's tag list and turns one API tag into the stored Tag.
 */
package com.briterio.edition.model.database.entity

import com.briterio.tags.entity.Tag

/** The tags the API gives with an item. */
class Tags : ArrayList<ApiTag>()

/** A tag as the API gives it; [filter] tags are also searched by name. */
data class ApiTag(
    @JvmField val slug: String = "",
    @JvmField val name: String = "",
    @JvmField val color: String? = null,
    @JvmField val text_color: String? = null,
    @JvmField val filter: Boolean = false,
    @JvmField val visible: Boolean = true,
    @JvmField val priority: Int = 0
)

/** The tag to store, with the slug as its id. */
fun ApiTag.asDbTag(): Tag = Tag().also {
    /**
     * The slug serves as the id, so two API tags with the same slug map to one stored tag. filter
     * is not copied.
     */
    it.id = slug
    it.slug = slug
    it.name = name
    it.color = color
    it.textColor = text_color
    it.visible = visible
    it.priority = priority
}
