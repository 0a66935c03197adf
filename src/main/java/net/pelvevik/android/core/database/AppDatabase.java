/*
 * Declares the Room database over eight entity tables at schema version 1 and exposes one abstract
 * DAO accessor per table, which Room implements in generated code. Columns whose types Room cannot
 * store directly, such as List<String> and BeaconType, go through the static converters in
 * DatabaseConverters.
 */
package net.pelvevik.android.core.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

/**
 * Changing the entity list or any listed entity's fields changes the schema, and Room checks the
 * schema against the stored version number.
 */
@Database(entities = {Position.class, BluetoothObservation.class, LogLine.class, Step.class, Surface.class,
		Settings.class, Beacon.class, GeoZone.class}, version = 1, exportSchema = false)
@TypeConverters(DatabaseConverters.class)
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
