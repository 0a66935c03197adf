/*
 * Collects a monitoring snapshot in memory: last-seen times and battery levels per beacon, the
 * latest lat, lng and geo timestamp, and a latestBt value. It is not a Room entity.
 * DatabaseConverters.fromString splits stored lists on the result of this class's decode.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class MonitoringInfo {
	/**
	 * Both lists stay null until their setters run. The setters store the caller's list itself, so
	 * later changes to that list show through the getters.
	 */
	private List<BeaconLastSeen> beaconsLastSeen;
	private List<BeaconBatteryLevel> beaconBatteryLevels;
	private double latestLat;
	private double latestLng;
	private long latestGeoTimestamp;
	private long latestBt;

	/**
	 * Sets the position and its timestamp in one call so the three values are replaced together;
	 * each primitive reads 0 before the first call.
	 */
	public void setLatestLatLng(double latestLat, double latestLng, long latestGeoTimestamp) {
		this.latestLat = latestLat;
		this.latestLng = latestLng;
		this.latestGeoTimestamp = latestGeoTimestamp;
	}

	public double getLatestLat() {
		return latestLat;
	}

	public double getLatestLng() {
		return latestLng;
	}

	public long getLatestGeoTimestamp() {
		return latestGeoTimestamp;
	}

	public long getLatestBt() {
		return latestBt;
	}

	public void setLatestBt(long latestBt) {
		this.latestBt = latestBt;
	}

	public List<BeaconLastSeen> getBeaconsLastSeen() {
		return beaconsLastSeen;
	}

	public void setBeaconsLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
		this.beaconsLastSeen = beaconsLastSeen;
	}

	public List<BeaconBatteryLevel> getBeaconBatteryLevels() {
		return beaconBatteryLevels;
	}

	public void setBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
		this.beaconBatteryLevels = beaconBatteryLevels;
	}

	// Decodes an obfuscated string: characters are XOR-ed from the end, alternating between two keys.
	public static String decode(Object encoded) {
		// Uses the same backward pair walk as the other decode helpers, but with its own two keys.
		String source = (String) encoded;
		int length = source.length();
		char[] chars = new char[length];
		int index = length - 1;
		while (index >= 0) {
			char current = source.charAt(index);
			int next = index - 1;
			chars[index] = (char) (current ^ 0x2d);
			if (next < 0) {
				break;
			}
			index = next - 1;
			chars[next] = (char) (source.charAt(next) ^ 3);
		}
		return new String(chars);
	}
}
