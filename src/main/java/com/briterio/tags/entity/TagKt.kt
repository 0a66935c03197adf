/*
 * Resolves tag links to their tags, skipping unresolved links; a null list yields an empty list.
 */
@file:JvmName("TagKt")

package com.briterio.tags.entity

fun List<EntityTagLink>?.asTagList() : List<Tag> {
    return this?.mapNotNull { it.tag?.get() } ?: emptyList()
}
