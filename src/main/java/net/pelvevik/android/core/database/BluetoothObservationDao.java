/*
 * Queue used by Core.record and SendDataWorker: rows are inserted one at a time, read in batches,
 * and deleted by the numbers the cloud returned.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.BluetoothObservation;

/**
 * Bluetooth observations queued for sending, oldest first; sent ones are deleted by sequence number.
 */
@Dao
public interface BluetoothObservationDao {
	@Insert
	void insert(BluetoothObservation observation);

	@Query("SELECT * FROM BluetoothObservation ORDER BY sequenceNumber LIMIT :limit")
	List<BluetoothObservation> getOldest(int limit);

	/**
	 * An empty list deletes nothing, and numbers not in the table are ignored.
	 */
	@Query("DELETE FROM BluetoothObservation WHERE sequenceNumber IN (:sequenceNumbers)")
	void delete(List<Integer> sequenceNumbers);
}
