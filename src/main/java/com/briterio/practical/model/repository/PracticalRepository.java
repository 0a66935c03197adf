/*
 * Adds a text search over practical entries to the ORM's BaseRepository and returns a Cursor that
 * the caller closes.
 */
package com.briterio.practical.model.repository;

import android.database.Cursor;

import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseRepository;

import com.briterio.practical.model.entity.Practical;

public class PracticalRepository extends BaseRepository<Practical> {

    public PracticalRepository(BaseDatabaseManager databaseManager) {
        super(databaseManager);
    }

    /** Entries whose title or body holds the query, by title. */
    public Cursor cursorSearch(String query) {
        // Wrapping the query in % on both ends matches it anywhere in title or body. Unlike the
        // POI search, unpublished entries are not filtered out.
        String like = "%" + query + "%";
        return mDatabaseManager.getDatabase().rawQuery(
                "SELECT * FROM Practical WHERE title LIKE ? OR body LIKE ? ORDER BY title ASC",
                new String[]{like, like});
    }
}
