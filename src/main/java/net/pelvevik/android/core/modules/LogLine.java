package net.pelvevik.android.core.modules;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import net.pelvevik.android.core.Sequenced;
import net.pelvevik.android.core.SessionInfo;

@Entity
public final class LogLine implements Sequenced {
	private String log;
	private long timestamp;
	/**
	 * As with the other autoGenerate keys, passing 0 to the constructor lets the database assign
	 * the number on insert.
	 */
	@PrimaryKey(autoGenerate = true)
	private int sequenceNumber;

	public LogLine(String log, long timestamp, int sequenceNumber) {
		this.log = log;
		this.timestamp = timestamp;
		this.sequenceNumber = sequenceNumber;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public String toString() {
		// Prints the timestamp first, then the message, then the sequence number, joined by
		// separators from Surface.decode and SessionInfo.decode.
		return timestamp + Surface.decode("") + log + SessionInfo.decode((Object) "") + sequenceNumber;
	}
}
