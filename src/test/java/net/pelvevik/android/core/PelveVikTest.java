/*
 * Tests the PelveVik location component through the app: the intake granting location, the
 * settings switch turning it off, GPS fixes being stored, geo zone checks, settings storage and
 * surface scale. Tests start it either as the app does, via CoreApp.initWidgets with location
 * granted, or directly with PelveVik.start and a built configuration. core() then reaches the
 * running instance, and stored runs database reads on its storage executor after idling the main
 * looper. stopSdk stops any running instance after each test so the singleton does not carry over.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.briterio.base.CoreApp;
import com.briterio.base.tabs.MainActivity;
import com.briterio.intake.view.IntakeActivity;
import com.briterio.pelvevik.R;
import com.briterio.permissions.view.LocationIntakeFragment;
import com.briterio.profile.settings.SettingsFragment;
import com.briterio.stubs.FestivalApiServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.stubs.StandInDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PelveVikTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Idles the main looper first so tasks posted while the application was created have run
        // before each test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopSdk() {
        if (PelveVik.getInstance() != null) {
            PelveVik.getInstance().stop();
        }
    }

    // The system's answer to the last permission request: all granted
    private static void answerPermissionRequest(Activity activity) {
        // Takes the last permission request the activity made and grants it to the application.
        // The result goes back through Activity.dispatchRequestPermissionsResult, called by
        // reflection, as the system would deliver it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A zero-filled int array means every permission is granted, since
        // PackageManager.PERMISSION_GRANTED is 0.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    // The app's start (CoreApp.onCreate -> initWidgets -> the pelvevik WidgetFactory) on a device where location is granted
    private void startApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CoreApp.from(app).initWidgets(app);
    }

    private void start(Module... modules) {
        // Location is granted before start, as startApp does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConfigurationBuilder builder = new ConfigurationBuilder().withAppKey("key").withToken("token").withSecret("secret");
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
        // submit returns a Future and the read waits at most 10 seconds, so a stuck storage
        // executor fails the test instead of hanging it.
        return core().storage.submit(query).get(10, TimeUnit.SECONDS);
    }

    private List<WorkInfo> periodicWork() throws Exception {
        // Reads the WorkManager work tagged with EventTask.decode's result, waiting up to 10
        // seconds.
        return WorkManager.getInstance(app).getWorkInfosByTag(EventTask.decode("")).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void grantingLocationInTheIntakeStartsTheServiceItsWorkAndDatabase() throws Exception {
        // No instance exists until the intake grants location.
        assertNull(PelveVik.getInstance());
        IntakeActivity intake = Robolectric.buildActivity(IntakeActivity.class).setup().get();
        // Moves past the first intake page, after which the location fragment is found among the
        // fragment manager's fragments.
        intake.moveToNextPage();
        Fragment location = intake.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocationIntakeFragment).findFirst().get();
        location.requireView().findViewById(R.id.btnAllow).performClick();
        answerPermissionRequest(intake);   // coarse and fine location
        answerPermissionRequest(intake);   // then all the time

        // Answering both requests enables the app-level flag and starts PelveVikService exactly
        // once, as the null check of the next started service shows.
        assertTrue(com.briterio.pelvevik.PelveVik.isEnabled());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PelveVikService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        // The service is built from the started intent, and startCommand must put it in the
        // foreground with the app's title and status icon.
        PelveVikService service = Robolectric.buildService(PelveVikService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_pelvevik_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ico_stat_notify, notification.getSmallIcon().getResId());
        // Periodic work is scheduled, and every entry is waiting to run.
        List<WorkInfo> work = periodicWork();
        assertFalse(work.isEmpty());
        for (WorkInfo info : work) {
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        }
        // The database opens and holds no positions yet.
        assertTrue(stored(() -> core().getDatabase().positionDao().getOldest(1)).isEmpty());
    }

    @Test
    public void theUsersOptOutInTheSettingsStopsItAndKeepsItStopped() throws Exception {
        FestivalApiServer server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        try {
            startApp();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // what the router does with briterio://settings (the profile module's link)
            main.open(new SettingsFragment(), Uri.parse("briterio://settings"));
            shadowOf(Looper.getMainLooper()).idle();
            // The switch is found by its label text, the only thing find matches on.
            SwitchCompat toggle = find(main.getWindow().getDecorView(), app.getString(R.string.pelvevik_setting_allow));
            // The switch is on after startApp, and one click opts out.
            assertTrue(toggle.isChecked());
            toggle.performClick();
        } finally {
            // The server is stopped in finally so it stops even when an assertion inside fails.
            server.stop();
        }

        // Opting out ends the instance, clears the flag, stops the service and cancels all
        // periodic work.
        assertNull(PelveVik.getInstance());
        assertFalse(com.briterio.pelvevik.PelveVik.isEnabled());
        assertEquals(PelveVikService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        for (WorkInfo info : periodicWork()) {
            assertEquals(WorkInfo.State.CANCELLED, info.getState());
        }
        // Running initWidgets again, as the next app start does, must not bring the instance back.
        CoreApp.from(app).initWidgets(app);   // the next start
        assertNull(PelveVik.getInstance());
        // A service started anyway after the opt-out must stop itself.
        PelveVikService restarted = Robolectric.buildService(PelveVikService.class).create().startCommand(0, 2).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    /**
     * Depth-first search for the first SwitchCompat whose label equals text; contentEquals
     * compares the CharSequence label with the string directly.
     */
    private static SwitchCompat find(View view, String text) {
        if (view instanceof SwitchCompat && text.contentEquals(((SwitchCompat) view).getText())) {
            return (SwitchCompat) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SwitchCompat found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void gpsFixIsStoredAndQueuedForSending() throws Exception {
        startApp();
        // Feeds one fix with accuracy 8 through StandInDevices. It must be stored once with the
        // same coordinates, quality 8 and a positive sequence number, and become the latest
        // position in the monitoring info.
        StandInDevices.gpsFix(app, 59.9139, 10.7522, 8f);

        // 500 only caps the rows read, and exactly one row is expected.
        List<Position> queued = stored(() -> core().getDatabase().positionDao().getOldest(500));
        assertEquals(1, queued.size());
        assertEquals(59.9139, queued.get(0).getLat(), 1e-9);
        assertEquals(10.7522, queued.get(0).getLng(), 1e-9);
        assertEquals(8, queued.get(0).getPositionQuality());
        assertTrue(queued.get(0).getSequenceNumber() > 0);
        assertEquals(59.9139, core().getMonitoringInfo().getLatestLat(), 1e-9);
    }

    @Test
    public void inGeoZoneNeedsAFixWithinTheOuterRadius() {
        start();
        // A zone centred on the given point with radii 100 and 300; with no fix yet the check is
        // false.
        core().saveZones(Collections.singletonList(new GeoZone("zone", "key", 59.9139, 10.7522, 100, 300)));
        assertFalse(core().inGeoZone());

        core().getMonitoringInfo().setLatestLatLng(59.9160, 10.7522, 1L);   // about 230 m north
        // 0.0021 degrees of latitude at about 111 km per degree is about 233 m, beyond 100 but
        // within the outer 300, so the fix counts as inside.
        assertTrue(core().inGeoZone());

        core().getMonitoringInfo().setLatestLatLng(59.9200, 10.7522, 2L);   // about 680 m north
        // 0.0061 degrees is about 679 m, past the 300 outer radius, so the fix counts as outside.
        assertFalse(core().inGeoZone());
    }

    @Test
    public void settingsWithoutBeaconsAreReadBackWithoutBeacons() throws Exception {
        start();
        // Empty lists and nulls for everything else. The beacon UUID list read back must be empty
        // rather than null, or isEmpty would throw.
        core().save(new Settings("key", new ArrayList<>(), new ArrayList<>(), null, null, null, null, null, null, false, false, null, null));
        assertTrue(stored(() -> core().getDatabase().settingsDao().get("key").getBeaconUUIDs()).isEmpty());
    }

    @Test
    public void aSurfacesScaleFollowsItsOriginLatitude() {
        Surface surface = new Surface("s", "hall", 0, 0, "key", 0, true, null, null, null, null, null, null, null, null, null);
        // The scale is read once at origin latitude 0, so the assertion holds only if a read after
        // setOriginLat reflects the new latitude despite the earlier read.
        surface.getLngScale();
        surface.setOriginLat(60);
        // 55800 is half of about 111600 metres per degree, cos 60° being 0.5, and the delta of 1
        // allows 55799 to 55801.
        assertEquals(55800, surface.getLngScale(), 1);   // metres per degree of longitude at 60 N
    }
}
