package net.pelvevik.android.beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Transferable;

/**
 * Scans for iBeacon advertisements: each one seen becomes a BluetoothObservation queued for sending, and the
 * core's Bluetooth last-seen times are updated. With beacon UUIDs in the settings only those are observed.
 */
public final class BeaconModule extends ScanCallback implements Module {
	private static final int APPLE_COMPANY_ID = 0x004C;

	private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
	private volatile List<String> beaconUUIDs = Collections.emptyList();
	private Core core;
	private BluetoothLeScanner scanner;

	// The name that ActivePollWorker looks the beacon module up by
	@Override
	public String getName() {
		return Beacon.decode("");
	}

	@Override
	public void start(Core core) {
		this.core = core;
		BluetoothManager manager = (BluetoothManager) core.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		// No scanner while Bluetooth is off
		scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), this);
		}
	}

	@Override
	public void stop() {
		if (scanner != null) {
			scanner.stopScan(this);
			scanner = null;
		}
	}

	@Override
	public void transferConfig(Transferable config) {
		if (config instanceof Settings && ((Settings) config).getBeaconUUIDs() != null) {
			beaconUUIDs = ((Settings) config).getBeaconUUIDs();
		}
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		ScanRecord record = result.getScanRecord();
		byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
		// iBeacon: 0x02 0x15, 16-byte proximity UUID, major, minor, measured power
		if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
			return;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
		String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
		if (!isWanted(uuid)) {
			return;
		}
		String id = uuid + ':' + (buffer.getShort() & 0xffff) + ':' + (buffer.getShort() & 0xffff);

		long now = core.getTimeHandler().getCurrentTime();
		core.record(new BluetoothObservation(id, core.getTimeHandler().getObservationTime(result.getTimestampNanos()),
				now, result.getRssi(), 0));
		lastSeen.put(id, now);
		List<BeaconLastSeen> seen = new ArrayList<>();
		for (Map.Entry<String, Long> entry : lastSeen.entrySet()) {
			seen.add(new BeaconLastSeen(entry.getKey(), entry.getValue()));
		}
		core.getMonitoringInfo().setBeaconsLastSeen(seen);
		// ActivePollWorker compares this with System.currentTimeMillis()
		core.getMonitoringInfo().setLatestBt(System.currentTimeMillis());
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		for (ScanResult result : results) {
			onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	private boolean isWanted(String uuid) {
		if (beaconUUIDs.isEmpty()) {
			return true;
		}
		for (String wanted : beaconUUIDs) {
			if (wanted.equalsIgnoreCase(uuid)) {
				return true;
			}
		}
		return false;
	}
}
