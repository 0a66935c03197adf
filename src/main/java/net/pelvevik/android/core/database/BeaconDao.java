/*
 * Replaces the stored beacon set; Core.save(Beacons) calls both methods inside one transaction.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.Beacon;

@Dao
public interface BeaconDao {
	@Query("DELETE FROM Beacon")
	void deleteAll();

	/**
	 * REPLACE keeps the last of several rows that share a primary key.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(List<Beacon> beacons);
}
