/*
 * Keeps the settings so that Core.loadStored can hand them to the modules at the next start.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import net.pelvevik.android.core.modules.Settings;

@Dao
public interface SettingsDao {
	/**
	 * Returns null when no row has this app key.
	 */
	@Query("SELECT * FROM Settings WHERE appKey = :appKey")
	Settings get(String appKey);

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insert(Settings settings);
}
