/*
 * Adds two raw-SQL cursor queries for categories on top of the ORM's BaseRepository. Both sort by
 * weight and then by name, so categories of equal weight come out alphabetically; the caller
 * closes each returned Cursor.
 */
package com.briterio.pois.model.database.repository;

import android.database.Cursor;

import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseRepository;

import com.briterio.pois.model.database.entity.Category;

public class CategoryRepository extends BaseRepository<Category> {

    public CategoryRepository(BaseDatabaseManager databaseManager) {
        super(databaseManager);
    }

    /** The categories that hold a published point of interest, by weight. */
    public Cursor cursorFindNonEmpty() {
        // One published POI is enough for its category to qualify, and the IN subquery lists the
        // category once however many POIs point at it.
        return mDatabaseManager.getDatabase().rawQuery("SELECT * FROM Category WHERE _id IN"
                + " (SELECT category_id FROM Poi WHERE published = 1) ORDER BY weight ASC, name ASC", new String[0]);
    }

    /** All categories, by weight. */
    public Cursor cursorFindAll() {
        return mDatabaseManager.getDatabase().rawQuery("SELECT * FROM Category ORDER BY weight ASC, name ASC", new String[0]);
    }
}
