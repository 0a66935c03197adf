package net.pelvevik.android.core.modules;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import net.pelvevik.android.core.Sequenced;

@Entity
public final class Step implements Sequenced {
	@PrimaryKey(autoGenerate = true)
	private int sequenceNumber;
	private long observationTimestamp;
	private long processTimestamp;
	/**
	 * Boxed so a step can have no heading; a null heading is stored as a null column, and toString
	 * then leaves the heading out.
	 */
	private
	Double heading;

	public Step(long observationTimestamp, long processTimestamp, Double heading, int sequenceNumber) {
		this.observationTimestamp = observationTimestamp;
		this.processTimestamp = processTimestamp;
		this.heading = heading;
		this.sequenceNumber = sequenceNumber;
	}

	public void setObservationTimestamp(long observationTimestamp) {
		this.observationTimestamp = observationTimestamp;
	}

	public void setProcessTimestamp(long processTimestamp) {
		this.processTimestamp = processTimestamp;
	}

	public void setHeading(Double heading) {
		this.heading = heading;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getObservationTimestamp() {
		return observationTimestamp;
	}

	public long getProcessTimestamp() {
		return processTimestamp;
	}

	public Double getHeading() {
		return heading;
	}

	@Override
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public String toString() {
		// With a null heading the text starts at observationTimestamp. Otherwise the heading and a
		// Surface.decode separator come first; for example, heading 90.0 gives 90.0, a separator,
		// then the timestamps and the sequence number.
		return (heading == null ? "" : (heading + Surface.decode(""))) + observationTimestamp + MonitoringInfo.decode("") + processTimestamp + Surface.decode("") + sequenceNumber;
	}
}
