/*
 * Builds raw-SQL cursor queries for POIs, each returning a Cursor for the caller to close. All but
 * cursorFindBy go through query, which supplies the published = 1 filter, so each caller only
 * appends its extra AND clauses and the shared ORDER suffix.
 */
package com.briterio.pois.model.database.repository;

import android.database.Cursor;

import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseRepository;

import com.briterio.pois.model.database.entity.Poi;

public class PoiRepository extends BaseRepository<Poi> {

    private static final String ORDER = " ORDER BY priority ASC, name ASC";

    public PoiRepository(BaseDatabaseManager databaseManager) {
        super(databaseManager);
    }

    /**
     * where must begin with a space, as either " AND ..." or the ORDER suffix alone; args fill its
     * ? placeholders in order.
     */
    private Cursor query(String where, String... args) {
        return mDatabaseManager.getDatabase().rawQuery("SELECT * FROM Poi WHERE published = 1" + where, args);
    }

    /** The published POIs of a category (by its fixed id). */
    public Cursor cursorFindByCategory(int fixedId) {
        return query(" AND category_id IN (SELECT _id FROM Category WHERE fixed_id = ?)" + ORDER, String.valueOf(fixedId));
    }

    /** The published POIs that are listed. */
    public Cursor cursorFindForList() {
        return query(ORDER);
    }

    /** The published POIs with a category and coordinates. */
    public Cursor cursorFindForMap() {
        // Both NULL and the literal string '[]' count as having no coordinates, so neither kind of
        // POI reaches the map.
        return query(" AND category_id IS NOT NULL AND serializedCoordinates IS NOT NULL AND serializedCoordinates != '[]'" + ORDER);
    }

    /** The published POIs whose name, body or searchable tags hold the query. */
    public Cursor cursorSearch(String query) {
        String like = "%" + query + "%";
        // One pattern is bound to all three placeholders, and SQLite's LIKE ignores case for ASCII
        // letters.
        return query(" AND (name LIKE ? OR body LIKE ? OR searchableTags LIKE ?)" + ORDER, like, like, like);
    }

    /** The POIs with these ids, grouped by category. */
    public Cursor cursorFindBy(String... ids) {
        // One placeholder per id, e.g. three ids give "?,?,?", so the ids are bound as arguments
        // instead of being pasted into the SQL.
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        // Unlike the queries built by query, this one has no published = 1 condition.
        return mDatabaseManager.getDatabase().rawQuery("SELECT * FROM Poi WHERE _id IN (" + in + ") ORDER BY category_id ASC, priority ASC, name ASC", ids);
    }
}
