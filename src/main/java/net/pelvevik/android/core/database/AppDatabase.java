package net.pelvevik.android.core.database;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
	public abstract PositionDao positionDao();

	public abstract BluetoothObservationDao bluetoothObservationDao();

	public abstract LogLineDao logLineDao();

	public abstract StepDao stepDao();

	public abstract SurfaceDao surfaceDao();

	public abstract SettingsDao settingsDao();

	public abstract BeaconDao beaconDao();

	public abstract ZoneDao zoneDao();
}
