/*
 * Builds the cloud client, the Room database and the poll scheduler for one configuration, then
 * hands itself to every module so that modules can record measurements, save downloaded data and
 * read shared state. Database work goes through store onto one storage thread, so it runs in the
 * order it was submitted and is dropped once stop has shut that thread down. Cloud calls from
 * start and setAlias run one at a time on a second thread. Zones and the active session live in
 * volatile fields because workers and modules read them from other threads. Call start once after
 * construction and stop once at the end.
 */
package net.pelvevik.android.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.room.Room;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.database.AppDatabase;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Transferable;

/**
 * Owns the cloud client, the stores, the scheduler, the event manager and the modules of one SDK run.
 */
public final class Core {
    private static final String DATABASE_NAME = "pelvevik.db";

    private final Context context;
    private final Configuration configuration;
    private final TokenStore tokenStore = new TokenStore();
    private final TimeHandler timeHandler = new TimeHandler();
    private final EventManager eventManager = new EventManager();
    private final MonitoringInfo monitoringInfo = new MonitoringInfo();
    private final CloudClient api;
    private final PollScheduler pollScheduler;
    private final AppDatabase database;
    private final AppDatabaseWrapper databaseWrapper;

    // Database work runs here in order; cloud calls (each may wait for sign-in) run on their own thread.
    final ExecutorService storage = Executors.newSingleThreadExecutor(Core::daemon);
    private final ExecutorService cloud = Executors.newSingleThreadExecutor(Core::daemon);

    private volatile SessionInfo active;
    /**
     * Starts as the shared empty list, so loadStored can tell by reference whether saveZones has
     * already run.
     */
    private volatile List<GeoZone> zones = Collections.emptyList();

    Core(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
        api = new CloudClient(context, configuration.getAppKey(), configuration.getToken(),
                configuration.getSecret(), timeHandler, tokenStore);
        pollScheduler = new PollScheduler(context);
        // Building does not open the database; the first DAO call, made on the storage thread,
        // opens it.
        database = Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME).build();
        databaseWrapper = new AppDatabaseWrapper(database);
    }

    /**
     * A daemon thread does not keep the VM alive at exit; both executors name their threads the
     * same.
     */
    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "pelvevik");
        thread.setDaemon(true);
        return thread;
    }

    void start() {
        // Queued first on the single storage thread, so stored settings and zones are read before
        // any save queued later by a module or worker.
        store(this::loadStored);
        // Without notification info there is no foreground service (see ConfigurationBuilder.build)
        if (configuration.getServiceNotificationText() != null) {
            ContextCompat.startForegroundService(context, new Intent(context, PelveVikService.class));
        }
        // Every configured module receives this core before periodic work starts and before the
        // session request is queued.
        for (Module module : configuration.getModules().values()) {
            module.start(this);
        }
        pollScheduler.start(hasModule(Beacon.decode("")), hasModule(Surface.decode("")));
        // Runs off the caller's thread, because registration and the session request return their
        // results synchronously.
        cloud.execute(this::startSession);
    }

    void stop() {
        // Modules stop first; anything queued after storage shuts down below is dropped by store.
        stopModules();
        stopForegroundService();
        pollScheduler.stopAll();
        eventManager.removeAllTasks();
        // Closing waits behind the writes already queued, and shutdown still lets the queue drain
        // while refusing new work.
        storage.execute(database::close);
        storage.shutdown();
        // A cloud call already queued, such as startSession, still runs to its end.
        cloud.shutdown();
    }

    // Opens the database and hands the stored settings and zones on, so a start without the cloud uses them.
    private void loadStored() {
        // Null when nothing is stored for this app key, as on a first run; the modules then get no
        // stored settings.
        Settings settings = databaseWrapper.settingsDao().get(configuration.getAppKey());
        if (settings != null) {
            transferConfig(settings);
        }
        List<GeoZone> stored = databaseWrapper.zoneDao().getAll();
        if (zones == Collections.<GeoZone>emptyList()) { // zones saved meanwhile are newer
            zones = stored;
        }
    }

    // Registers this device once, then asks the cloud for the session that this run belongs to.
    private void startSession() {
        // Registers only while no device id is stored; a failed attempt stores nothing, so the
        // next start tries again with a fresh id.
        if (tokenStore.getId(context) == null) {
            String id = UUID.randomUUID().toString();
            String token = api.registerDevice(id, Build.MODEL, "Android " + Build.VERSION.RELEASE);
            if (token != null) {
                tokenStore.setToken(context, token);
                tokenStore.setId(context, id);
            }
        }
        // Requested even when registration failed; a null result leaves getActive on the session
        // stored earlier.
        SessionInfo session = api.getSessionInfo();
        if (session != null) {
            active = session;
            tokenStore.saveSessionInfo(context, session);
        }
    }

    void setAlias(String key, String value) {
        cloud.execute(() -> {
            // The pair is appended locally only after the cloud accepted it, so a failed send
            // leaves no local trace.
            if (api.sendDeviceMessage(key, value)) {
                tokenStore.appendValue(context, key, value);
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public CloudClient getApi() {
        return api;
    }

    public TimeHandler getTimeHandler() {
        return timeHandler;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public MonitoringInfo getMonitoringInfo() {
        return monitoringInfo;
    }

    public AppDatabaseWrapper getDatabase() {
        return databaseWrapper;
    }

    public SessionInfo getActive() {
        // The in-memory session wins; until startSession succeeds in this run, the session stored
        // by an earlier run is returned.
        return active != null ? active : tokenStore.getSessionInfo(context);
    }

    public boolean hasModule(String name) {
        return configuration.getModules().containsKey(name);
    }

    public void stopModules() {
        for (Module module : configuration.getModules().values()) {
            module.stop();
        }
    }

    public void stopForegroundService() {
        context.stopService(new Intent(context, PelveVikService.class));
    }

    // Whether the app is in front of the user
    public boolean isForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // Fills the passed object with this process's state; only IMPORTANCE_FOREGROUND counts, so
        // merely visible importance answers false.
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public long getBTLastSeen() {
        return monitoringInfo.getLatestBt();
    }

    // Whether the latest geo fix lies within the outer radius of a zone
    public boolean inGeoZone() {
        // A zero timestamp is treated as no fix, so the answer is false before the first location
        // arrives.
        if (monitoringInfo.getLatestGeoTimestamp() == 0L) {
            return false;
        }
        // distanceBetween writes the distance in meters into element 0; one array serves every
        // zone.
        float[] distance = new float[1];
        for (GeoZone zone : zones) {
            android.location.Location.distanceBetween(monitoringInfo.getLatestLat(), monitoringInfo.getLatestLng(),
                    zone.getLat(), zone.getLng(), distance);
            // The larger radius decides: with radii 100 and 250, a distance of 200 counts as
            // inside. An empty zone list gives false.
            if (distance[0] <= Math.max(zone.getRadius1(), zone.getRadius2())) {
                return true;
            }
        }
        return false;
    }

    public void transferConfig(Transferable config) {
        // Every module receives the same object, whatever its kind, in the iteration order of the
        // configuration's module map.
        for (Module module : configuration.getModules().values()) {
            module.transferConfig(config);
        }
    }

    public void save(Beacons beacons) {
        // Delete and insert commit together, so a failure keeps the previous beacons, never a
        // half-replaced table.
        store(() -> database.runInTransaction(() -> {
            databaseWrapper.beaconDao().deleteAll();
            databaseWrapper.beaconDao().insertAll(beacons.getBeacons());
        }));
    }

    public void save(Settings settings) {
        store(() -> databaseWrapper.settingsDao().insert(settings));
    }

    public void saveSurfaces(List<Surface> surfaces) {
        store(() -> database.runInTransaction(() -> {
            databaseWrapper.surfaceDao().deleteAll();
            databaseWrapper.surfaceDao().insertAll(surfaces);
        }));
    }

    public void saveZones(List<GeoZone> zones) {
        // Set at once, so inGeoZone uses the new zones before the storage thread has written them.
        this.zones = zones;
        store(() -> database.runInTransaction(() -> {
            databaseWrapper.zoneDao().deleteAll();
            databaseWrapper.zoneDao().insertAll(zones);
        }));
    }

    // Measurements that arrive after stop() are dropped
    private void store(Runnable work) {
        // isShutdown turns true as soon as stop calls shutdown; work queued before that still
        // runs.
        if (!storage.isShutdown()) {
            storage.execute(work);
        }
    }

    // Queues a measurement for SendDataWorker
    public void record(Position position) {
        store(() -> databaseWrapper.positionDao().insert(position));
    }

    public void record(BluetoothObservation observation) {
        store(() -> databaseWrapper.bluetoothObservationDao().insert(observation));
    }
}
