/*
 * Read and delete side of the log line queue that SendDataWorker drains; no rows are added through
 * this interface.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.LogLine;

/**
 * Log lines queued for sending, oldest first; sent ones are deleted by sequence number.
 */
@Dao
public interface LogLineDao {
	@Query("SELECT * FROM LogLine ORDER BY sequenceNumber LIMIT :limit")
	List<LogLine> getOldest(int limit);

	/**
	 * Numbers absent from the table are ignored.
	 */
	@Query("DELETE FROM LogLine WHERE sequenceNumber IN (:sequenceNumbers)")
	void delete(List<Integer> sequenceNumbers);
}
