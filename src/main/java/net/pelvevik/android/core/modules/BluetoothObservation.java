package net.pelvevik.android.core.modules;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.Sequenced;

@SuppressWarnings("unused")
@Entity
public final class BluetoothObservation implements Sequenced {
	private
	String observedId;
	private
	long observationTimestamp;
	private
	long processTimestamp;
	private int rssi;
	/**
	 * With autoGenerate, Room treats 0 as unset on insert. Pass 0 to the constructor for a new row
	 * and the database assigns the next number; a nonzero value is written as given.
	 */
	@PrimaryKey(autoGenerate = true)
	private int sequenceNumber;

	public BluetoothObservation(String observedId, long observationTimestamp, long processTimestamp, int rssi, int sequenceNumber) {
		this.observedId = observedId;
		this.observationTimestamp = observationTimestamp;
		this.processTimestamp = processTimestamp;
		this.rssi = rssi;
		this.sequenceNumber = sequenceNumber;
	}

	public void setObservationTimestamp(long observationTimestamp) {
		this.observationTimestamp = observationTimestamp;
	}

	public void setProcessTimestamp(long processTimestamp) {
		this.processTimestamp = processTimestamp;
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

	@Override
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setObservedId(String observedId) {
		this.observedId = observedId;
	}

	public String getObservedId() {
		return observedId;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getRssi() {
		return rssi;
	}

	@Override
	public String toString() {
		// Field order is observedId, rssi, observationTimestamp, processTimestamp, sequenceNumber,
		// with the separators alternating between Configuration.decode and Surface.decode.
		return observedId + Configuration.decode("") + rssi + Surface.decode("") + observationTimestamp + Configuration.decode("") + processTimestamp + Surface.decode("") + sequenceNumber;
	}
}
