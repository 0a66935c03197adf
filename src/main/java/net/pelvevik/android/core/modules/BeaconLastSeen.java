/*
 * Immutable pair of a beacon id and a last-seen time, printed by toString as the id, a separator
 * from Configuration.decode, and the time.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.Configuration;

public final class BeaconLastSeen {
	private final String beaconId;
	private final long lastSeen;

	@Override
	public String toString() {
		return beaconId + Configuration.decode("") + lastSeen;
	}

	public BeaconLastSeen(String beaconId, long lastSeen) {
		this.beaconId = beaconId;
		this.lastSeen = lastSeen;
	}
}
