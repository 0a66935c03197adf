/*
 * Read and delete side of the step queue that SendDataWorker drains; no rows are added through
 * this interface.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.Step;

/**
 * Steps queued for sending, oldest first; sent ones are deleted by sequence number.
 */
@Dao
public interface StepDao {
	@Query("SELECT * FROM Step ORDER BY sequenceNumber LIMIT :limit")
	List<Step> getOldest(int limit);

	/**
	 * An empty list deletes nothing.
	 */
	@Query("DELETE FROM Step WHERE sequenceNumber IN (:sequenceNumbers)")
	void delete(List<Integer> sequenceNumbers);
}
