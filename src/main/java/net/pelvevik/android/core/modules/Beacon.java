/*
 * Room entity for a beacon, keyed by rfid, holding a surfaceId, an encryptedString, a
 * preEncryptedValueLength, an app key and a BeaconType. The BeaconType column is stored through
 * the name converters in DatabaseConverters. Value equality covers all six fields, and a static
 * decode helper transforms strings character by character.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

@Entity
public final class Beacon {
	private
	String surfaceId;

	/**
	 * rfid alone identifies a row, so two beacons with equal rfid but different other fields
	 * cannot both be stored; Room requires this key to be non-null.
	 */
	@PrimaryKey
	@NonNull
	private
	String rfid;

	private String encryptedString;

	private int preEncryptedValueLength;

	private String appKey;
	private BeaconType beaconType;

	/**
	 * Takes rfid before surfaceId, the reverse of the field order, so swapping these two String
	 * arguments compiles but stores each value in the other column.
	 */
	public Beacon(String rfid, String surfaceId, String encryptedString, int preEncryptedValueLength, String appKey, BeaconType beaconType) {
		this.rfid = rfid;
		this.surfaceId = surfaceId;
		this.encryptedString = encryptedString;
		this.preEncryptedValueLength = preEncryptedValueLength;
		this.appKey = appKey;
		this.beaconType = beaconType;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public BeaconType getBeaconType() {
		return beaconType;
	}

	public void setBeaconType(BeaconType beaconType) {
		this.beaconType = beaconType;
	}

	public int getPreEncryptedValueLength() {
		return preEncryptedValueLength;
	}

	public void setPreEncryptedValueLength(int preEncryptedValueLength) {
		this.preEncryptedValueLength = preEncryptedValueLength;
	}

	public String getEncryptedString() {
		return encryptedString;
	}

	public void setEncryptedString(String encryptedString) {
		this.encryptedString = encryptedString;
	}

	public String getSurfaceId() {
		return surfaceId;
	}

	public void setSurfaceId(String surfaceId) {
		this.surfaceId = surfaceId;
	}

	public String getRfid() {
		return rfid;
	}

	public void setRfid(String rfid) {
		this.rfid = rfid;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Beacon beacon = (Beacon) o;

		// Compares exactly the fields that hashCode hashes, so equal beacons always have equal
		// hash codes.
		if (preEncryptedValueLength != beacon.preEncryptedValueLength) return false;
		if (!rfid.equals(beacon.rfid)) return false;
		if (!surfaceId.equals(beacon.surfaceId)) return false;
		if (!encryptedString.equals(beacon.encryptedString)) return false;
		if (!appKey.equals(beacon.appKey)) return false;
		return beaconType == beacon.beaconType;
	}

	@Override
	public int hashCode() {
		// Changing any of these six fields changes the hash, so a Beacon must not be mutated while
		// it is held in a hash-based set or map.
		return Objects.hash(rfid, surfaceId, encryptedString, preEncryptedValueLength, appKey, beaconType);
	}

	// Decodes an obfuscated string: characters are XOR-ed from the end, alternating between two keys.
	public static String decode(Object encoded) {
		// Reads the string backwards two characters at a time. With an odd length the first
		// character is handled alone and the break ends the loop; with an even length the index
		// steps to -1. A non-String argument throws ClassCastException.
		String source = (String) encoded;
		int length = source.length();
		char[] chars = new char[length];
		int index = length - 1;
		while (index >= 0) {
			char current = source.charAt(index);
			int next = index - 1;
			chars[index] = (char) (current ^ 0xa);
			if (next < 0) {
				break;
			}
			index = next - 1;
			chars[next] = (char) (source.charAt(next) ^ 0x7c);
		}
		return new String(chars);
	}
}
