/*
 * Beacon formats; only iBeacon is listed.
 */
package net.pelvevik.android.core.modules;

public enum BeaconType {
	IBEACON
}
