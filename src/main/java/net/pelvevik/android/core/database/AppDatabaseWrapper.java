/*
 * Wraps an AppDatabase and hands out its DAOs through methods of the same names. Each method
 * passes the call straight to the wrapped database, with no caching or checks.
 */
package net.pelvevik.android.core.database;

final
public class AppDatabaseWrapper {
	private final AppDatabase database;

	public AppDatabaseWrapper(AppDatabase database) {
		this.database = database;
	}

	public BeaconDao beaconDao() {
		return database.beaconDao();
	}

	public SurfaceDao surfaceDao() {
		return database.surfaceDao();
	}

	public ZoneDao zoneDao() {
		return database.zoneDao();
	}

	public PositionDao positionDao() {
		return database.positionDao();
	}

	public LogLineDao logLineDao() {
		return database.logLineDao();
	}

	public StepDao stepDao() {
		return database.stepDao();
	}

	public SettingsDao settingsDao() {
		return database.settingsDao();
	}

	public BluetoothObservationDao bluetoothObservationDao() {
		return database.bluetoothObservationDao();
	}
}
