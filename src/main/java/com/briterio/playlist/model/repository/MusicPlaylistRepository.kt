/*
 * Runs raw SQL over MusicPlaylist rows, each query returning an open Cursor for the caller to
 * close.
 */
package com.briterio.playlist.model.repository

import android.database.Cursor
import android.text.TextUtils
import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository
import com.briterio.base.model.model.MusicPlaylist

class MusicPlaylistRepository(databaseManager: BaseDatabaseManager) : BaseRepository<MusicPlaylist>(databaseManager) {

    /**
     * The published playlists shown in the playlists list, by priority; with a tags filter (comma separated slugs)
     * only those with every tag, or any of them when filterMode is "or".
     */
    fun cursorPublishedAndDisplayable(tagsFilter: String?, filterMode: String?): Cursor {
        // A null or empty filter means no tag condition; tags are not trimmed, so "rock, pop"
        // searches for " pop".
        val tags = if (TextUtils.isEmpty(tagsFilter)) emptyList() else tagsFilter!!.split(",")
        // Every tag is a substring match: "rock,pop" in "or" mode gives " AND (filterableTags LIKE
        // ? OR filterableTags LIKE ?)" with "%rock%" and "%pop%". Any other mode, null included,
        // joins with AND.
        val tagSql = if (tags.isEmpty()) "" else
            " AND (" + tags.joinToString(if ("or" == filterMode) " OR " else " AND ") { "filterableTags LIKE ?" } + ")"
        return mDatabaseManager.database!!.rawQuery(
            "SELECT * FROM MusicPlaylist WHERE published = 1 AND showInPlaylists = 1$tagSql ORDER BY priority ASC",
            tags.map { "%$it%" }.toTypedArray()
        )
    }

    fun cursorSearch(query: String): Cursor {
        // One term is matched as a substring against title, subtitle or searchableTags, ordered by
        // priority.
        return mDatabaseManager.database!!.rawQuery(
            "SELECT * FROM MusicPlaylist WHERE title LIKE ? OR subtitle LIKE ? OR searchableTags LIKE ? ORDER BY priority ASC",
            arrayOf("%$query%", "%$query%", "%$query%")
        )
    }
}
