/*
 * Raw SQL queries over the Album table, both sorted by ascending priority. One lists albums
 * flagged for the albums list, optionally narrowed by tags; the other returns an open cursor for a
 * name or tag search.
 */
package com.briterio.albums.model.repository

import android.database.Cursor
import android.text.TextUtils
import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository
import com.briterio.albums.model.entity.Album

class AlbumRepository(databaseManager: BaseDatabaseManager) : BaseRepository<Album>(databaseManager) {

    /**
     * The albums shown in the albums list, by priority; with a tags filter (comma separated slugs) only those with
     * every tag, or any of them when filterMode is "or".
     */
    fun getAllOrdered(tagsFilter: String?, filterMode: String?): List<Album> {
        // Both null and "" give no tags, while "a,b" gives ["a", "b"] with any spaces kept as
        // typed.
        val tags = if (TextUtils.isEmpty(tagsFilter)) emptyList() else tagsFilter!!.split(",")
        val tagSql = if (tags.isEmpty()) "" else
            " AND (" + tags.joinToString(if ("or" == filterMode) " OR " else " AND ") { "filterableTags LIKE ?" } + ")"
        val cursor = mDatabaseManager.database!!.rawQuery(
                "SELECT * FROM Album WHERE showInAlbums = 1$tagSql ORDER BY priority ASC",
                tags.map { "%$it%" }.toTypedArray()
        )
        return getObjectListFromCursor(cursor)
    }

    /**
     * The caller owns the returned cursor and must close it; the same query fills both LIKE
     * patterns.
     */
    fun cursorSearch(query: String): Cursor {
        return mDatabaseManager.database!!.rawQuery(
                "SELECT * FROM Album WHERE name LIKE ? OR searchableTags LIKE ? ORDER BY priority ASC",
                arrayOf("%$query%", "%$query%")
        )
    }
}
