/*
 * Position queue that Core.record fills and SendDataWorker drains in sequence order.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.Position;

/**
 * Positions queued for sending, oldest first; sent ones are deleted by sequence number.
 */
@Dao
public interface PositionDao {
	@Insert
	void insert(Position position);

	/**
	 * Lowest sequence numbers first, so older positions go out before newer ones.
	 */
	@Query("SELECT * FROM Position ORDER BY sequenceNumber LIMIT :limit")
	List<Position> getOldest(int limit);

	@Query("DELETE FROM Position WHERE sequenceNumber IN (:sequenceNumbers)")
	void delete(List<Integer> sequenceNumbers);
}
