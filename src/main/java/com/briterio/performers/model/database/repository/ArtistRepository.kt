/*
 * Reads Artist rows as raw cursors through the inherited database manager, either by a list of ids
 * or by substring search. It also builds the tag-filter SQL fragment that PerformanceRepository
 * appends to its queries; the fragment's leading AND and trailing space let it follow a WHERE
 * condition. Returned cursors belong to the caller to close.
 */
package com.briterio.performers.model.database.repository

import android.database.Cursor
import android.text.TextUtils
import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository
import com.briterio.performers.model.database.entity.Artist

class ArtistRepository(dbm: BaseDatabaseManager) : BaseRepository<Artist>(dbm) {

    fun cursorFindByArtistId(artistIds: Array<String>): Cursor? {
        // An empty list returns null here instead of reaching makePlaceholders, which throws for
        // zero.
        if (artistIds.isEmpty()) {
            return null
        }
        val sql = "SELECT * FROM ${mEntitySpec.name} WHERE _id IN (${makePlaceholders(artistIds.size)})"

        return mDatabaseManager.database!!.rawQuery(sql, artistIds)
    }

    fun cursorSearch(query: String): Cursor? {
        // The same term fills all three bound arguments with % on both sides, so it matches
        // anywhere inside name, biography or searchableTags.
        return mDatabaseManager.database!!.rawQuery(
                "SELECT DISTINCT Artist.* FROM Artist " +
                        "WHERE Artist.name LIKE ? " +
                        "OR Artist.biography LIKE ? " +
                        "OR Artist.searchableTags LIKE ?",
                arrayOf("%" + query + "%", "%" + query + "%", "%" + query + "%")
        )
    }

    /**
     * For example, 3 gives "?,?,?", whose length 2*3-1=5 is the builder's starting capacity.
     */
    fun makePlaceholders(len: Int): String {
        if (len < 1) {
            throw RuntimeException("No placeholders")
        } else {
            val sb = StringBuilder(len * 2 - 1)
            sb.append("?")
            for (i in 1 until len) {
                sb.append(",?")
            }
            return sb.toString()
        }
    }

    companion object {

        @JvmStatic
        fun generateArtistTagSql(tagsFilter: String?, filterMode: String?): String {

            if (tagsFilter != null && !TextUtils.isEmpty(tagsFilter)) {
                val tags = tagsFilter.split(",").toTypedArray()
                val operator = if ("or" == filterMode)
                    " OR "
                else
                    " AND "

                // For "rock,jazz" with mode "or" the result is " AND (Artist.filterableTags LIKE
                // '%rock%'  OR Artist.filterableTags LIKE '%jazz%' ) ". Any other mode, null
                // included, joins with AND, and tags are not trimmed.
                var extra = " AND ("
                for (i in tags.indices) {
                    if (i != 0) {
                        extra += operator
                    }
                    // Quotes are doubled so a tag cannot end the SQL literal
                    extra += "Artist.filterableTags LIKE '%${tags[i].replace("'", "''")}%' "
                }
                extra += ") "
                return extra
            } else {
                return ""
            }
        }
    }


}
