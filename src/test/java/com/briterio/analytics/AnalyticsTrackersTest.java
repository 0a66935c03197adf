/*
 * Drives the app through Robolectric activities and real provider syncs, then checks what reached
 * two tracking outputs: log lines under the "Tealium" tag, read through ShadowLog, and JSON
 * batches received by CmDataPlatformServer. @Before starts the festival API and CM servers and
 * records how many CM batches already exist, so cmEvents sees only batches sent during the current
 * test. awaitCm polls with sleeps while idling the main looper, because the app runs its sends and
 * their answers on the main thread. The crash test polls Crashlytics session files on disk
 * instead.
 */
package com.briterio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService;

import com.briterio.base.CoreApp;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.MainActivity;
import com.briterio.performers.model.database.entity.Artist;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.presentation.ArtistDetailActivity;
import com.briterio.performers.view.FavoriteArtistButton;
import com.briterio.splash.SplashActivity;
import com.briterio.stubs.CmDataPlatformServer;
import com.briterio.stubs.FestivalApiServer;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app's events reach the Tealium stand-in and, when enabled, the CM data platform stand-in; logged exceptions reach Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackersTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private CmDataPlatformServer cm;
    /**
     * Index into cm.batches() where this test's batches begin, because the server may still hold
     * batches from earlier tests; cmEvents slices the list from here.
     */
    private int batchesBefore;

    @Before
    public void startStandIns() throws Exception {
        FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        cm = CmDataPlatformServer.start();
        batchesBefore = cm.batches().size();
        // Drains tasks already posted to the main looper, so they run before the test's own steps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchBackgroundAndForegroundReachBothTrackersAndOnlyEnabledEventsTheDataPlatform() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        JsonObject launch = awaitCm("app_launch", 1);
        assertEquals("5.0.1", launch.getAsJsonObject("properties").get("app_version").getAsString());
        // Only the length of the hashed user id is checked, so the test does not depend on the raw
        // id.
        assertEquals(64, launch.getAsJsonObject("properties").get("hasheduserid").getAsString().length());
        // Pausing and stopping the splash is what sends app_background. The wait for a second
        // app_foreground below means the first setup already tracked one.
        splash.pause().stop();
        awaitCm("app_background", 1);
        splash.start().resume();
        awaitCm("app_foreground", 2);

        assertTrue(tealium("event 'app_launch'").contains("battery_level=80"));
        assertTrue(tealium("event 'app_background'").contains("edition_route_identifier=2026"));
        assertTrue(tealium("event 'app_foreground'").contains("language="));
        // tracked at the first start, but not an enabled event of the data platform
        tealium("event 'app_version_updated'");
        assertEquals(0, cmEvents("app_version_updated").size());
        // the foreground event tracked while the launch was posted went with the background one
        assertTrue(cm.batches().stream().anyMatch(batch -> batch.size() == 2));
    }

    @Test
    public void addingAFavouriteReachesBothTrackers() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        awaitCm("app_launch", 1);
        ArtistDataProvider artists = DataProviders.from(app).get(ArtistDataProvider.class);
        // Fills the database from the festival API server's default data, so find("1") has an
        // artist to return.
        artists.sync();
        Artist artist = artists.find("1");
        // The button needs an activity context, taken from the running splash. performClick runs
        // its favourite handler, and the two asserts expect that handler to reach both trackers.
        FavoriteArtistButton button = new FavoriteArtistButton(splash.get());
        button.bind(artist);
        button.performClick();

        assertTrue(tealium("event 'artist_favourite_add'").contains("artist_name=" + artist.name));
        assertEquals("1", awaitCm("artist_favourite_add", 1).getAsJsonObject("properties").get("artist_id").getAsString());
    }

    @Test
    public void openingTheLineupAndAnArtistReachesBothTrackers() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitCm("app_launch", 1);
        DataProviders.from(app).get(ArtistDataProvider.class).sync();

        CoreApp.from(app).open(main, Uri.parse("briterio://lineup"));
        assertEquals("Friday", awaitCm("lineup_view", 1).getAsJsonObject("properties").get("day_name").getAsString());
        CoreApp.from(app).open(main, Uri.parse("briterio://artists/1"));
        // Robolectric only records the activity started by open, so the recorded intent is
        // launched by hand to run ArtistDetailActivity and track its view.
        Robolectric.buildActivity(ArtistDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals("1", awaitCm("artist_detail_view", 1).getAsJsonObject("properties").get("artist_id").getAsString());
        // These two calls check presence only, through the AssertionError thrown by tealium.
        tealium("'lineup_view'");
        tealium("'artist_detail_view'");
    }

    @Test
    public void aLoggedExceptionReachesCrashlyticsWithTheCustomKeys() throws Exception {
        ServiceProvider.get(CrashLoggingService.class).logException(new IllegalStateException("logged for the crash service"));

        // Firebase keeps the context of the first app of this test run
        File files = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        // Crashlytics writes session data under the files folder of the context it holds, in a
        // folder named after the package; keys and event files are read from open-sessions there.
        File sessions = new File(files, ".com.google.firebase.crashlytics.files.v2:" + app.getPackageName() + "/open-sessions");
        // Polls up to 100 times at 100 ms, about ten seconds, until both the edition key and the
        // logged message are on disk; the asserts run after that either way.
        for (int i = 0; i < 100 && !(sessionFile(sessions, "keys").contains("\"edition_route_identifier\":\"2026\"")
                && sessionFile(sessions, "event").contains("logged for the crash service")); i++) {
            Thread.sleep(100);
        }
        assertTrue(sessionFile(sessions, "keys").contains("\"build_configuration\":\"prodRelease\""));
        assertTrue(sessionFile(sessions, "event").contains("IllegalStateException"));
    }

    /** The text of the session files whose names start with the prefix. */
    private static String sessionFile(File sessions, String prefix) throws Exception {
        // Returns empty text while the folder does not exist yet, so the polling loop can call
        // this before anything is written.
        if (!sessions.isDirectory()) return "";
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.walk(sessions.toPath())) {
            // Files.walk also goes into subfolders. The prefix is matched against the file name
            // only, and all matching files are joined in walk order.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (file.getFileName().toString().startsWith(prefix)) text.append(new String(Files.readAllBytes(file)));
            }
        }
        return text.toString();
    }

    /** What the Tealium stand-in logged for a dispatch. */
    private static String tealium(String dispatch) {
        // Returns the first matching message. Because the match uses contains, a dispatch such as
        // "'lineup_view'" also matches longer log lines.
        return ShadowLog.getLogsForTag("Tealium").stream().map(log -> log.msg).filter(msg -> msg.contains(dispatch))
                .findFirst().orElseThrow(() -> new AssertionError("Tealium took no " + dispatch));
    }

    /** Waits until the CM stand-in has taken an event count times, then a little for the app to take the answer on the main thread; the last one. */
    private JsonObject awaitCm(String eventId, int count) throws InterruptedException {
        // At most 100 rounds of 100 ms; each round idles the main looper so posted sends can run.
        for (int i = 0; i < 100 && cmEvents(eventId).size() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra 300 ms and idle also happen after the count is reached, so the app can take
        // the server's answer before the test goes on.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        List<JsonObject> events = cmEvents(eventId);
        // Fails, with the event id as message, unless the count is exact, so too many events fail
        // as well as too few.
        assertEquals(eventId, count, events.size());
        return events.get(count - 1);
    }

    /** The events of that id that the CM stand-in took since the test began. */
    private List<JsonObject> cmEvents(String eventId) {
        List<JsonObject> events = new ArrayList<>();
        // Only batches after batchesBefore count. Events keep their arrival order, so index count
        // - 1 in awaitCm is the newest.
        for (JsonArray batch : cm.batches().subList(batchesBefore, cm.batches().size())) {
            for (JsonElement event : batch) {
                if (event.getAsJsonObject().get("eventId").getAsString().equals(eventId)) events.add(event.getAsJsonObject());
            }
        }
        return events;
    }
}
