/*
 * Zone store for Core: saveZones replaces its contents in one transaction, and loadStored reads
 * them back at start.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.GeoZone;

@Dao
public interface ZoneDao {
	/**
	 * An empty table yields an empty list, not null.
	 */
	@Query("SELECT * FROM GeoZone")
	List<GeoZone> getAll();

	@Query("DELETE FROM GeoZone")
	void deleteAll();

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(List<GeoZone> zones);
}
