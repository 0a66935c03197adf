/*
 * Loads tags that at least one entity tag link points to, using raw SQL and the base repository's
 * cursor mapping.
 */
package com.briterio.tags.repository

import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository

import com.briterio.tags.entity.Tag

class TagRepository(
    databaseManager: BaseDatabaseManager
) : BaseRepository<Tag>(databaseManager) {

    fun findActiveTags(): List<Tag> {
        // The database must already be open, since the !! throws otherwise; DISTINCT keeps a tag
        // once however many links reference it, and the lowest priority comes first.
        val cursor = mDatabaseManager.database!!.rawQuery(
            "SELECT DISTINCT Tag.* FROM EntityTagLink LEFT JOIN Tag ON (EntityTagLink.tag_id = Tag._id) ORDER BY Tag.priority ASC",
            arrayOf<String>()
        )
        return getObjectListFromCursor(cursor)
    }
}
