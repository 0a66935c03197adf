/*
 * Sponsor queries beyond the ORM's generic ones. getOrdered builds raw SQL on the ORM's database
 * and maps the cursor back to Sponsors.
 */
package com.briterio.sponsors.model.repository

import android.text.TextUtils
import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository
import com.briterio.sponsors.model.entity.Sponsors

class SponsorsRepository(databaseManager: BaseDatabaseManager) : BaseRepository<Sponsors>(databaseManager) {

    /**
     * The sponsors by priority; with a tags filter (comma separated slugs) only those linked to every tag, or to any
     * of them when filterMode is "or".
     */
    fun getOrdered(tagsFilter: String?, filterMode: String?): List<Sponsors> {
        // A null or empty filter yields no tags, so the query has no WHERE clause.
        val tags = if (TextUtils.isEmpty(tagsFilter)) emptyList() else tagsFilter!!.split(",")
        var where = ""
        if (tags.isNotEmpty()) {
            // One subquery per slug, each bound to its own placeholder. For "a,b" in AND mode the
            // clause is two of these joined by AND, with arguments ["a","b"]. Any mode other than
            // "or", null included, joins them with AND.
            val tagCondition = "Sponsors._id IN (SELECT sponsor_id FROM EntityTagLink WHERE itemType = 'sponsor' AND tag_id = ?)"
            where = " WHERE " + tags.joinToString(if ("or" == filterMode) " OR " else " AND ") { tagCondition }
        }
        val cursor = mDatabaseManager.database!!.rawQuery(
            "SELECT * FROM Sponsors$where ORDER BY priority ASC", tags.toTypedArray()
        )
        return getObjectListFromCursor(cursor)
    }
}
