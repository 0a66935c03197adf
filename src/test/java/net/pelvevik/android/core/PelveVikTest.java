package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.beacons.BeaconModule;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.geo.GeoModule;
import net.pelvevik.stubs.StandInDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelveVikTest {
    private static final String NOTIFICATION_TEXT = "Finding your way";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> status = new ArrayList<>();

    @Before
    public void setUp() {
        // What the manifest's WorkManagerInitializer does, fresh for each test (Robolectric installs no providers)
        androidx.work.Configuration workConfiguration = new androidx.work.Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, workConfiguration,
                new WorkManagerTaskExecutor(workConfiguration.getTaskExecutor()), true));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopSdk() {
        if (PelveVik.getInstance() != null) {
            PelveVik.getInstance().stop();
        }
    }

    private void start(Module... modules) {
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .withAppKey("key").withToken("token").withSecret("secret")
                .withServiceNotificationInfo(NOTIFICATION_TEXT, android.R.drawable.ic_dialog_map)
                .withStatusCallback(new StatusCallback() {
                    @Override
                    public void onStartUpSuccess() {
                        status.add("success");
                    }

                    @Override
                    public void onStartUpFailure(String error) {
                        status.add("failure");
                    }
                });
        for (Module module : modules) {
            builder.addModule(module);
        }
        PelveVik.start(app, builder.build());
    }

    private static Core core() {
        return PelveVik.getInstance().getCore();
    }

    // Database queries run after the writes before them, off the main thread as Room wants
    private static <T> T stored(Callable<T> query) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return core().storage.submit(query).get(10, TimeUnit.SECONDS);
    }

    private List<WorkInfo> periodicWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(EventTask.decode("")).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void startRunsTheForegroundServiceAndSchedulesPeriodicWorkOnce() throws Exception {
        start(new GeoModule());
        PelveVik running = PelveVik.getInstance();
        start(new GeoModule());

        assertEquals(Collections.singletonList("success"), status);
        assertSame(running, PelveVik.getInstance());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PelveVikService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        PelveVikService service = Robolectric.buildService(PelveVikService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(NOTIFICATION_TEXT, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(android.R.drawable.ic_dialog_map, notification.getSmallIcon().getResId());
        List<WorkInfo> work = periodicWork();
        assertFalse(work.isEmpty());
        for (WorkInfo info : work) {
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        }
        assertTrue(stored(() -> core().getDatabase().positionDao().getOldest(1)).isEmpty());
    }

    @Test
    public void stopKeepsItStopped() throws Exception {
        start(new GeoModule());
        PelveVik.getInstance().stop();

        assertNull(PelveVik.getInstance());
        assertEquals(PelveVikService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        List<WorkInfo> work = periodicWork();
        assertFalse(work.isEmpty());
        for (WorkInfo info : work) {
            assertEquals(WorkInfo.State.CANCELLED, info.getState());
        }
        PelveVikService restarted = Robolectric.buildService(PelveVikService.class).create().startCommand(0, 2).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void gpsFixIsStoredAndQueuedForSending() throws Exception {
        start(new GeoModule());
        StandInDevices.gpsFix(app, 59.9139, 10.7522, 8f);

        List<Position> queued = stored(() -> core().getDatabase().positionDao().getOldest(500));
        assertEquals(1, queued.size());
        assertEquals(59.9139, queued.get(0).getLat(), 1e-9);
        assertEquals(10.7522, queued.get(0).getLng(), 1e-9);
        assertEquals(8, queued.get(0).getPosition_quality());
        assertTrue(queued.get(0).getSequenceNumber() > 0);
        assertEquals(59.9139, core().getMonitoringInfo().getLatestLat(), 1e-9);
    }

    @Test
    public void iBeaconIsStoredAndQueuedForSending() throws Exception {
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        StandInDevices.iBeaconInRange(app, uuid, 7, 42, -71);
        start(new BeaconModule());

        List<BluetoothObservation> queued = stored(() -> core().getDatabase().bluetoothObservationDao().getOldest(500));
        assertEquals(1, queued.size());
        assertEquals(uuid + ":7:42", queued.get(0).getObservedId());
        assertEquals(-71, queued.get(0).getRssi());
        assertTrue(core().getBTLastSeen() > 0);
        assertEquals(1, core().getMonitoringInfo().getBeaconsLastSeen().size());
    }

    @Test
    public void onlyIBeaconsOfTheConfiguredUuidsAreObserved() throws Exception {
        UUID wanted = UUID.randomUUID();
        BeaconModule module = new BeaconModule();
        start(module);
        module.transferConfig(new Settings("key", Collections.singletonList(wanted.toString().toUpperCase()),
                Collections.emptyList(), null, null, null, null, null, null, null, null, null, null));

        module.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                StandInDevices.iBeaconAdvertisement(app, UUID.randomUUID(), 1, 1, -60));
        module.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(null, null, -60, 0L));
        module.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                StandInDevices.iBeaconAdvertisement(app, wanted, 2, 3, -60));

        List<BluetoothObservation> queued = stored(() -> core().getDatabase().bluetoothObservationDao().getOldest(500));
        assertEquals(1, queued.size());
        assertEquals(wanted + ":2:3", queued.get(0).getObservedId());
    }

    @Test
    public void inGeoZoneNeedsAFixWithinTheOuterRadius() {
        start();
        core().saveZones(Collections.singletonList(new GeoZone("zone", "key", 59.9139, 10.7522, 100, 300)));
        assertFalse(core().inGeoZone());

        core().getMonitoringInfo().setLatestLatLng(59.9160, 10.7522, 1L);   // about 230 m north
        assertTrue(core().inGeoZone());

        core().getMonitoringInfo().setLatestLatLng(59.9200, 10.7522, 2L);   // about 680 m north
        assertFalse(core().inGeoZone());
    }
}
