/*
 * Queries Performance rows for an edition day as raw cursors, each variant applying its own
 * visibility flag (show_in_schedule, show_in_line_up or show_in_calendar) and, optionally, an
 * artist tag filter. Tag filtering goes through ArtistRepository.generateArtistTagSql; when it
 * returns a fragment, the query LEFT JOINs Artist so that Artist.filterableTags resolves, and the
 * fragment is concatenated straight after the WHERE conditions. Lookups by id lists bind one
 * placeholder per id. Callers own and must close the cursors returned, while storedPerformanceIds,
 * findDayWindow and hasLineup close their own.
 */
package com.briterio.performers.model.database.repository

import android.database.Cursor
import android.text.TextUtils
import android.util.Pair
import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository
import co.selrania.android.orm.query.filter.EqualsFilter
import co.selrania.android.orm.type.ISO8601Date
import com.briterio.performers.model.database.entity.Performance
import java.text.ParseException

class PerformanceRepository(dbm: BaseDatabaseManager) : BaseRepository<Performance>(dbm) {

    /**
     * Each id is read as an integer and turned into a string; an empty table yields an empty list
     * once the cursor is closed.
     */
    val storedPerformanceIds: List<String>
        get() {
            val cursor = mDatabaseManager.database!!.rawQuery("SELECT _id FROM Performance", emptyArray())

            if (!cursor.moveToFirst() || cursor.count == 0) {
                cursor.close()
                return emptyList()
            }

            val performanceIds = ArrayList<String>()

            // moveToFirst has already placed the cursor on the first row, so the do-while reads
            // that row before advancing, and use closes the cursor afterwards.
            cursor.use { cursor ->
                do {
                    performanceIds.add(cursor.getInt(0).toString())
                } while (cursor.moveToNext())
            }

            return performanceIds
        }


    /**
     * @param dayId the dayId to find the time window for
     * @param tagsFilter a comma separated tag filter
     * @param filterMode the tags filter mode
     * @return A pair (left is start, right is end)
     */
    fun findDayWindow(dayId: Int, tagsFilter: String?, filterMode: String?): Pair<Long, Long>? {

        val filterQuery = ArtistRepository.generateArtistTagSql(tagsFilter, filterMode)

        val sql: String
        // With no tag fragment the join is skipped, so the column names need no table prefix.
        if (TextUtils.isEmpty(filterQuery)) {
            sql = "SELECT MIN(start_time), MAX(end_time) FROM ${mEntitySpec.name}" +
                    " WHERE edition_day_id = ? AND start_time != end_time " +
                    "AND show_in_schedule=1 " +
                    "ORDER BY start_time ASC"
        } else {
            sql = ("SELECT MIN(Performance.start_time), MAX(Performance.end_time) FROM ${mEntitySpec.name}" +
                    " LEFT JOIN Artist ON (Performance.artist_id = Artist._id) " +
                    " WHERE Performance.edition_day_id = ? AND Performance.start_time != Performance.end_time " +
                    "AND Performance.show_in_schedule=1 " + filterQuery +
                    "ORDER BY start_time ASC")
        }

        val args = arrayOf(dayId.toString())
        val cursor = mDatabaseManager.database!!.rawQuery(sql, args)
        // An aggregate query returns one row even when no performance matches, and in that case
        // MIN and MAX come back as NULL.
        if (!cursor.moveToFirst()) {
            cursor.close()
            return null
        }

        if (cursor.getCount() == 0) {
            cursor.close()
            return null
        }

        cursor.use {
            // Any ParseException or NullPointerException while turning the two ISO 8601 strings
            // into milliseconds returns null instead of a pair.
            try {
                val startTime = ISO8601Date.ISO8601.toCalendar(it.getString(0)).timeInMillis
                val endTime = ISO8601Date.ISO8601.toCalendar(it.getString(1)).timeInMillis
                return Pair(startTime, endTime)
            } catch (pe: ParseException) {
                return null
            } catch (npe: NullPointerException) {
                return null
            }
        }
    }


    fun cursorFindByDay(dayId: Int, tagsFilter: String?, filterMode: String?): Cursor {

        val filterQuery = ArtistRepository.generateArtistTagSql(tagsFilter, filterMode)

        val sql: String
        // stage_id IS NOT NULL keeps only performances placed on a stage, and start_time !=
        // end_time drops zero-length entries.
        if (TextUtils.isEmpty(filterQuery)) {
            sql = ("SELECT * FROM " + mEntitySpec.name
                    + " WHERE edition_day_id = ? AND start_time != end_time AND show_in_schedule = 1 AND stage_id IS NOT NULL "
                    + "ORDER BY start_time ASC")
        } else {
            sql = ("SELECT " + mEntitySpec.name + ".* FROM " + mEntitySpec.name
                    + " LEFT JOIN Artist ON (Performance.artist_id = Artist._id) "
                    + " WHERE Performance.edition_day_id = ? AND Performance.start_time != Performance.end_time "
                    + "AND Performance.show_in_schedule = 1 AND Performance.stage_id IS NOT NULL "
                    + filterQuery
                    + "ORDER BY start_time ASC")
        }

        val args = arrayOf(dayId.toString())
        return mDatabaseManager.database!!.rawQuery(sql, args)
    }

    /**
     * Binding order matters: dayId fills the first ?, then each artist id fills one ? in the IN
     * list. An empty array makes makePlaceholders throw, and show_in_schedule is not checked here.
     */
    fun cursorFindByDay(dayId: Int, artistIds: Array<String>): Cursor {
        val sql = ("SELECT * FROM " + mEntitySpec.name
                + " WHERE edition_day_id = ? AND start_time != end_time AND stage_id IS NOT NULL AND artist_id IN (" + makePlaceholders(artistIds.size) + ") "
                + "ORDER BY start_time ASC")

        val args = arrayOf(dayId.toString(), *artistIds)
        return mDatabaseManager.database!!.rawQuery(sql, args)
    }

    /**
     * Runs the lineup query only to count its rows, then closes the cursor.
     */
    fun hasLineup(dayId: Int, tagsFilter: String?, filterMode: String?): Boolean {
        val cursor = cursorFindLineup(dayId, tagsFilter, filterMode)
        cursor.moveToFirst()
        val hasLineup = cursor.count > 0
        cursor.close()
        return hasLineup
    }

    fun cursorFindLineup(dayId: Int, tagsFilter: String?, filterMode: String?): Cursor {
        val filterQuery = ArtistRepository.generateArtistTagSql(tagsFilter, filterMode)

        val sql = ("SELECT " + mEntitySpec.name + ".* FROM " + mEntitySpec.name
                + " LEFT JOIN Artist ON (Performance.artist_id = Artist._id)"
                + " WHERE edition_day_id = ? AND Performance.show_in_line_up = 1 "
                + filterQuery
                + " ORDER BY priority ASC, start_time ASC, name ASC")

        val args = arrayOf(dayId.toString())
        return mDatabaseManager.database!!.rawQuery(sql, args)
    }

    /**
     * Works like the three-argument lineup query but narrowed to one stage; the stage id binds the
     * second ?.
     */
    fun cursorFindLineup(dayId: Int, stageId: Int, tagsFilter: String?, filterMode: String?): Cursor {
        val filterQuery = ArtistRepository.generateArtistTagSql(tagsFilter, filterMode)

        val sql = ("SELECT " + mEntitySpec.name + ".* FROM " + mEntitySpec.name
                + " LEFT JOIN Artist ON (Performance.artist_id = Artist._id)"
                + " WHERE edition_day_id = ? AND Performance.show_in_line_up = 1 AND stage_id = ? "
                + filterQuery
                + " ORDER BY priority ASC, start_time ASC, Artist.name ASC")

        val args = arrayOf(dayId.toString(), stageId.toString())
        return mDatabaseManager.database!!.rawQuery(sql, args)
    }


    fun cursorFindCalendar(dayId: Int, tagsFilter: String?, filterMode: String?): Cursor {
        val filterQuery = ArtistRepository.generateArtistTagSql(tagsFilter, filterMode)

        // The tag fragment sits between the day condition and the show_in_calendar condition,
        // which works because it starts with AND and ends with a space; when it is empty, the two
        // conditions join directly.
        val sql = ("SELECT " + mEntitySpec.name + ".* FROM " + mEntitySpec.name
                + " LEFT JOIN Artist ON (Performance.artist_id = Artist._id)"
                + " WHERE edition_day_id = ? "
                + filterQuery
                + "AND Performance.show_in_calendar = 1 ORDER BY priority ASC, start_time ASC, Artist.name ASC")

        val args = arrayOf(dayId.toString())
        return mDatabaseManager.database!!.rawQuery(sql, args)
    }

    fun cursorFindPerformancesByArtistId(artistIds: Array<String>): Cursor? {
        // An empty list returns null before makePlaceholders can throw; matching rows come back in
        // start_time order.
        if (artistIds.isEmpty()) {
            return null
        }
        val sql = "SELECT * FROM ${mEntitySpec.name} WHERE artist_id IN (" + makePlaceholders(artistIds.size) + ") ORDER BY start_time ASC"

        return mDatabaseManager.database!!.rawQuery(sql, artistIds)
    }

    fun cursorFindPerformancesById(performanceIds: Array<String>): Cursor? {
        // Applies the same null-on-empty guard, matching on the performance _id.
        if (performanceIds.isEmpty()) {
            return null
        }
        val sql = "SELECT * FROM ${mEntitySpec.name} WHERE _id IN (" + makePlaceholders(performanceIds.size) + ") ORDER BY start_time ASC"

        return mDatabaseManager.database!!.rawQuery(sql, performanceIds)
    }

    /**
     * n ids give n comma-separated ?, so 2 gives "?,?", and zero throws.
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

    /**
     * Deletes every performance whose artist_id equals the given value, through the inherited
     * deleteByFilter.
     */
    fun deleteByArtistId(artistId: String?) {
        deleteByFilter(EqualsFilter("artist_id", artistId))
    }

}
