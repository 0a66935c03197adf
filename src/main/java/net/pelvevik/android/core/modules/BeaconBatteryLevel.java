/*
 * Holds a level and a timestamp for a beacon id and renders them as one line through toString,
 * joined by separators from Beacon.decode and Surface.decode. level and timestamp read as 0 until
 * their setters run.
 */
package net.pelvevik.android.core.modules;

public final class BeaconBatteryLevel {
	private final String beaconId;
	private int level;
	private long timestamp;

	public BeaconBatteryLevel(String beaconId) {
		this.beaconId = beaconId;
	}

	@Override
	public String toString() {
		return beaconId + Beacon.decode("") + level + Surface.decode("") + timestamp;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	// Decodes an obfuscated string: characters are XOR-ed from the end, alternating between two keys.
	public static String decode(Object encoded) {
		String source = (String) encoded;
		int length = source.length();
		char[] chars = new char[length];
		int index = length - 1;
		while (index >= 0) {
			char current = source.charAt(index);
			int next = index - 1;
			chars[index] = (char) (current ^ 0x77);
			if (next < 0) {
				break;
			}
			index = next - 1;
			chars[next] = (char) (source.charAt(next) ^ 0x45);
		}
		return new String(chars);
	}

	// The cloud client's name for decode.
	public static String version1(String encoded) {
		// Returns exactly what decode returns for the same input.
		return decode(encoded);
	}
}
