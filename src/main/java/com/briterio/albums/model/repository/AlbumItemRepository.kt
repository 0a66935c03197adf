/*
 * Finds album items by album id, passing a column-to-value map to the base class's cursor query
 * and turning the resulting cursor into AlbumItem objects.
 */
package com.briterio.albums.model.repository

import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository
import com.briterio.albums.model.entity.AlbumItem

class AlbumItemRepository(databaseManager: BaseDatabaseManager) : BaseRepository<AlbumItem>(databaseManager) {

    fun findByAlbum(albumId: String): List<AlbumItem> = findBy(mapOf("albumId" to albumId))

    private fun findBy(filter: Map<String, String>): List<AlbumItem> =
            getObjectListFromCursor(cursorFindBy(filter))
}
