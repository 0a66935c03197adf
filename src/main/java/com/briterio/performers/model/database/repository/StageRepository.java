/*
 * Finds the stages that have performances on a festival day, as cursors over Stage rows. The four
 * public queries differ only in what they pass to query: whether SCHEDULED restricts the
 * performances, an optional set of performance ids, and the artist tag filter.
 */
package com.briterio.performers.model.database.repository;

import android.database.Cursor;

import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseRepository;

import com.briterio.performers.model.database.entity.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StageRepository extends BaseRepository<Stage> {

    public StageRepository(BaseDatabaseManager databaseManager) {
        super(databaseManager);
    }

    /** The stages with any performance on the day. */
    public Cursor cursorFindAllWithPerformanceForDay(int dayId) {
        // Passes no tag filter, so this form does not filter by tags.
        return query(dayId, "", null, null, null);
    }

    /** The stages with a performance in the day's schedule, whose artist matches the tag filter. */
    public Cursor cursorFindForDay(int dayId, String tagsFilter, String filterMode) {
        return query(dayId, SCHEDULED, null, tagsFilter, filterMode);
    }

    /** As {@link #cursorFindForDay}, counting only the given (bookmarked) performances. */
    public Cursor cursorFindFavoritesForDay(int dayId, Set<String> performanceIds, String tagsFilter, String filterMode) {
        return query(dayId, SCHEDULED, performanceIds, tagsFilter, filterMode);
    }

    /** The stages with any performance on the day whose artist matches the tag filter. */
    public Cursor cursorFindAllForDay(int dayId, String tagsFilter, String filterMode) {
        return query(dayId, "", null, tagsFilter, filterMode);
    }

    /**
     * Leaves out performances that start and end at the same time, or that are not shown in the
     * schedule.
     */
    private static final String SCHEDULED = " AND Performance.start_time != Performance.end_time AND Performance.show_in_schedule = 1";

    private Cursor query(int dayId, String condition, Set<String> performanceIds, String tagsFilter, String filterMode) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(dayId));
        // DISTINCT collapses a stage with several matching performances into one row; the day id
        // is always the first argument.
        StringBuilder sql = new StringBuilder("SELECT DISTINCT Stage.* FROM Stage"
                + " JOIN Performance ON (Performance.stage_id = Stage._id)"
                + " LEFT JOIN Artist ON (Performance.artist_id = Artist._id)"
                + " WHERE Performance.edition_day_id = ?").append(condition);
        if (performanceIds != null) {
            sql.append(" AND Performance._id IN (");
            for (String id : performanceIds) {
                // args already holds the day id, so the first id gets "?" and the later ones ",?".
                // For example, ids {"7","9"} on day 3 give "IN (?,?)" with args ["3","7","9"]. An
                // empty set gives "IN ()", which SQLite accepts and which matches nothing.
                sql.append(args.size() > 1 ? ",?" : "?");
                args.add(id);
            }
            sql.append(")");
        }
        // The tag condition is appended as SQL text and adds no arguments here.
        sql.append(ArtistRepository.generateArtistTagSql(tagsFilter, filterMode));
        return mDatabaseManager.getDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
    }
}
