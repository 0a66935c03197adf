/*
 * Wraps a beacon list so it can go to modules as a Transferable and to Core.save.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class Beacons implements Transferable {
	private final List<Beacon> beacons;

	public Beacons(List<Beacon> beacons) {
		this.beacons = beacons;
	}

	public List<Beacon> getBeacons() {
		return beacons;
	}
}
