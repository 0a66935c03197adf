/*
 * Room entity holding one configuration record per app key: beacon UUID and NID lists, Bluetooth
 * cycle on and off times, send flags, a starting Tx value, foreground and geo switches, and two
 * geo frequencies. Every field except the key uses a boxed type, so each can be null. The two
 * lists are stored as single text columns through DatabaseConverters, and toString renders every
 * field in declaration order.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.List;

@Entity
public final class Settings implements Transferable {
	/**
	 * Saving another Settings under the same appKey targets the same primary key, so there is one
	 * record per app key.
	 */
	@PrimaryKey
	@NonNull
	private String appKey;
	/**
	 * Written through fromArrayList and read through fromString. A null list is written as empty
	 * text and reloads as an empty ArrayList, so null does not survive a save and load.
	 */
	private List<String> beaconUUIDs;
	private List<String> beaconNIDs;
	/**
	 * A caller that unboxes a null value throws NullPointerException, for example when assigning
	 * getSendRawData() to a boolean while the value is unset.
	 */
	private Long bluetoothCycleOnTime;
	private Long bluetoothCycleOffTime;
	private Boolean sendRawData;
	private Boolean sendPositionData;
	private Boolean sendBeaconBatteryLevel;
	private Double startingTx;
	private Boolean foregroundOnly;
	private Boolean geoEnabled;
	private Integer geoMediumFrequency;
	private Integer geoHighFrequency;

	/**
	 * Arguments follow field order. sendRawData, sendPositionData and sendBeaconBatteryLevel are
	 * three adjacent Booleans, and the two cycle times are two adjacent Longs, so swapping any of
	 * them compiles and stores the values in the wrong columns.
	 */
	public Settings(String appKey, List<String> beaconUUIDs, List<String> beaconNIDs, Long bluetoothCycleOnTime, Long bluetoothCycleOffTime, Boolean sendRawData, Boolean sendPositionData, Boolean sendBeaconBatteryLevel, Double startingTx, Boolean foregroundOnly, Boolean geoEnabled, Integer geoMediumFrequency, Integer geoHighFrequency) {
		this.appKey = appKey;
		this.beaconUUIDs = beaconUUIDs;
		this.beaconNIDs = beaconNIDs;
		this.bluetoothCycleOnTime = bluetoothCycleOnTime;
		this.bluetoothCycleOffTime = bluetoothCycleOffTime;
		this.sendRawData = sendRawData;
		this.sendPositionData = sendPositionData;
		this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
		this.startingTx = startingTx;
		this.foregroundOnly = foregroundOnly;
		this.geoEnabled = geoEnabled;
		this.geoMediumFrequency = geoMediumFrequency;
		this.geoHighFrequency = geoHighFrequency;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * Returns the stored list reference itself, so edits made through it change this object
	 * without a setter call.
	 */
	public List<String> getBeaconUUIDs() {
		return beaconUUIDs;
	}

	public void setBeaconUUIDs(List<String> beaconUUIDs) {
		this.beaconUUIDs = beaconUUIDs;
	}

	public List<String> getBeaconNIDs() {
		return beaconNIDs;
	}

	public void setBeaconNIDs(List<String> beaconNIDs) {
		this.beaconNIDs = beaconNIDs;
	}

	public Long getBluetoothCycleOnTime() {
		return bluetoothCycleOnTime;
	}

	public void setBluetoothCycleOnTime(Long bluetoothCycleOnTime) {
		this.bluetoothCycleOnTime = bluetoothCycleOnTime;
	}

	public Long getBluetoothCycleOffTime() {
		return bluetoothCycleOffTime;
	}

	public void setBluetoothCycleOffTime(Long bluetoothCycleOffTime) {
		this.bluetoothCycleOffTime = bluetoothCycleOffTime;
	}

	public Boolean getSendRawData() {
		return sendRawData;
	}

	public void setSendRawData(Boolean sendRawData) {
		this.sendRawData = sendRawData;
	}

	public Boolean getSendPositionData() {
		return sendPositionData;
	}

	public void setSendPositionData(Boolean sendPositionData) {
		this.sendPositionData = sendPositionData;
	}

	public Boolean getSendBeaconBatteryLevel() {
		return sendBeaconBatteryLevel;
	}

	public void setSendBeaconBatteryLevel(Boolean sendBeaconBatteryLevel) {
		this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
	}

	public Double getStartingTx() {
		return startingTx;
	}

	public void setStartingTx(Double startingTx) {
		this.startingTx = startingTx;
	}

	public Boolean getForegroundOnly() {
		return foregroundOnly;
	}

	public void setForegroundOnly(Boolean foregroundOnly) {
		this.foregroundOnly = foregroundOnly;
	}

	public Boolean getGeoEnabled() {
		return geoEnabled;
	}

	public void setGeoEnabled(Boolean geoEnabled) {
		this.geoEnabled = geoEnabled;
	}

	public Integer getGeoMediumFrequency() {
		return geoMediumFrequency;
	}

	public void setGeoMediumFrequency(Integer geoMediumFrequency) {
		this.geoMediumFrequency = geoMediumFrequency;
	}

	public Integer getGeoHighFrequency() {
		return geoHighFrequency;
	}

	public void setGeoHighFrequency(Integer geoHighFrequency) {
		this.geoHighFrequency = geoHighFrequency;
	}

	@Override
	public String toString() {
		// Separators alternate between Beacon.decode and Surface.decode, starting with
		// Beacon.decode. A literal quote follows appKey, a closing brace ends the text, and the
		// lists print through List.toString.
		return Beacon.decode("") +
				appKey + '\'' +
				Surface.decode("") + beaconUUIDs +
				Beacon.decode("") + beaconNIDs +
				Surface.decode("") + bluetoothCycleOnTime +
				Beacon.decode("") + bluetoothCycleOffTime +
				Surface.decode("") + sendRawData +
				Beacon.decode("") + sendPositionData +
				Surface.decode("") + sendBeaconBatteryLevel +
				Beacon.decode("") + startingTx +
				Surface.decode("") + foregroundOnly +
				Beacon.decode("") + geoEnabled +
				Surface.decode("") + geoMediumFrequency +
				Beacon.decode("") + geoHighFrequency +
				'}';
	}
}
