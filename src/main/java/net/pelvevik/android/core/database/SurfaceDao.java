/*
 * Replaces the stored surfaces; Core.saveSurfaces runs both methods in one transaction.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.Surface;

@Dao
public interface SurfaceDao {
	@Query("DELETE FROM Surface")
	void deleteAll();

	/**
	 * REPLACE lets a later row overwrite one that has the same key.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(List<Surface> surfaces);
}
