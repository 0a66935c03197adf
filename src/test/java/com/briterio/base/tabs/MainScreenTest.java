/*
 * Drives MainActivity under Robolectric against a local FestivalApiServer, which is started before
 * and stopped after every test so each test reads fresh served data. The tests cover several
 * behaviours: the splash handing over to the main screen with the edition's bottom tabs, the
 * foreground sync filling every data provider, a server-side rename arriving after a background
 * and foreground cycle, link routing to module screens and the web view, the first-start upgrade
 * wipe, and over-the-air translations through Restring. Most tests idle the main looper first, so
 * the app's posted start-up work has run before they seed or build anything. The helpers read the
 * hosted fragment and the bottom navigation menu.
 */
package com.briterio.base.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.briterio.R;
import com.briterio.base.CoreApp;
import com.briterio.base.model.provider.ApiMetadataDataProvider;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.more.MoreFragment;
import com.briterio.cards.model.provider.CardDataProvider;
import com.briterio.edition.model.provider.EditionDataProvider;
import com.briterio.lineup.presentation.LineupFragment;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.model.provider.StageDataProvider;
import com.briterio.practical.model.provider.PracticalDataProvider;
import com.briterio.splash.SplashActivity;
import com.briterio.sponsors.model.provider.SponsorsDataProvider;
import com.briterio.stubs.FestivalApiServer;
import com.briterio.webview.view.WebviewFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;

import dev.b3nedikt.restring.Restring;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.briterio.run.AppWait;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The main screen as the app opens it on a later run: tabs from the edition, refresh, links, upgrade, translations. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Robolectric's application, which both the data providers and the seeded preferences below
     * are reached through.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by aRenameOnTheServerArrivesAtTheNextForeground, so stopServer always stops
     * whichever server was started last.
     */
    private FestivalApiServer server;
    /**
     * JUnit deletes this folder after each test. It holds the writable copy of the served data, so
     * edits never touch DEFAULT_DATA.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aLaterRunOpensTheMainScreenWithTheEditionsTabsAndMore() {
        // Lets the app's posted start-up work finish now, so it runs before the state seeded below
        // rather than after it.
        shadowOf(Looper.getMainLooper()).idle();
        // Marks the intake of the privacy and permissions modules as seen, so the splash treats
        // this as a later run. commit() writes synchronously, so the flags are stored before the
        // splash reads them.
        for (String module : new String[]{"com.briterio.privacy.Module", "com.briterio.permissions.Module"}) {
            context.getSharedPreferences(module, Context.MODE_PRIVATE).edit().putBoolean("Intake.Seen", true).commit();
        }
        // A synced edition supplies the tab list that the final assertion checks.
        DataProviders.from(context).get(EditionDataProvider.class).sync();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper clock by four seconds so the splash's delayed steps fire.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // the dynamic link lookup answers from its own thread before the splash starts the main screen
        AppWait.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
        // Unlike the peek in the wait above, getNextStartedActivity consumes the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Reuses the splash's intent so MainActivity starts with whatever data and extras the
        // splash passed on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Four tabs come from the served edition, and the fifth is More, whose title comes from
        // the app's string resource.
        assertEquals(Arrays.asList("News", "Line-up", "Timetable", "Map", main.getString(R.string.more_title)), tabTitles(main));
    }

    @Test
    public void enteringTheForegroundSyncsTheEditionAndEveryProvider() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Setting up MainActivity counts as entering the foreground and starts the syncs. They
        // finish asynchronously, so the check below polls until every provider holds data.
        Robolectric.buildActivity(MainActivity.class).setup();

        DataProviders providers = DataProviders.from(context);
        AppWait.until(() -> providers.get(EditionDataProvider.class).getEdition() != null
                && !providers.get(ArtistDataProvider.class).getAll().isEmpty()
                && !providers.get(StageDataProvider.class).getAll().isEmpty()
                && !providers.get(CardDataProvider.class).getCards().isEmpty()
                && !providers.get(PracticalDataProvider.class).getAll().isEmpty()
                && !providers.get(SponsorsDataProvider.class).getSponsors(null, null).isEmpty(), 30000);
    }

    @Test
    public void aRenameOnTheServerArrivesAtTheNextForeground() throws Exception {
        // The default server is swapped for one that serves a copy in the temporary folder,
        // because this test rewrites a served file.
        server.stop();
        server = FestivalApiServer.start(copyOf(FestivalApiServer.DEFAULT_DATA.toPath(), data.getRoot().toPath().resolve("data")));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ApiMetadataDataProvider synced = DataProviders.from(context).get(ApiMetadataDataProvider.class);
        // A stored artists modification date shows that the first foreground sync has finished, so
        // the change made below is new to the app.
        AppWait.until(() -> synced.getModificationDate("artists") != null, 30000);
        // Pausing and stopping puts the app in the background, so the start and resume below count
        // as the next foreground.
        main.pause().stop();

        String artists = "events/briterio-fest/editions/2026/artists";
        JsonArray served = server.read(artists).getAsJsonArray();
        // The third served artist gets a new name and a later modified_at, making the entry newer
        // than what the app last stored.
        served.get(2).getAsJsonObject().addProperty("name", "Glass Harbour Trio");
        served.get(2).getAsJsonObject().addProperty("modified_at", "2026-07-01T10:00:00+0200");
        server.write(artists, served);
        main.start().resume();
        // find("3") is the artist served at index 2 of the array edited above.
        AppWait.until(() -> "Glass Harbour Trio".equals(DataProviders.from(context).get(ArtistDataProvider.class).find("3").name), 30000);
    }

    @Test
    public void linksOpenTheirModulesScreenAndWebLinksTheWebView() {
        shadowOf(Looper.getMainLooper()).idle();
        // The open helper builds MainActivity with the link as intent data and idles so the
        // fragment transaction commits.
        MainActivity main = open(Uri.parse("briterio://more"));
        assertTrue(shown(main) instanceof MoreFragment);

        // When given an activity, CoreApp.open swaps the content fragment in place and returns
        // true because it handled the link. The idle that follows commits the swap.
        assertTrue(CoreApp.from(context).open(main, Uri.parse("briterio://lineup")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof LineupFragment);

        // A web link is hosted by WebviewFragment inside MainActivity.
        MainActivity web = open(Uri.parse("https://example.org/tickets"));
        assertTrue(shown(web) instanceof WebviewFragment);
    }

    @Test
    public void aLinkOpenedOutsideAnActivityStartsTheMainScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        // With only the application context there is no activity to host the screen, so the
        // started MainActivity intent is recorded on the application's shadow.
        assertTrue(CoreApp.from(context).open(context, Uri.parse("briterio://lineup")));
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstStartCountsAsAnUpgradeAndClearsTheSyncedContent() {
        CardDataProvider cards = DataProviders.from(context).get(CardDataProvider.class);
        // The cards are stored before the main looper runs the app's posted upgrade check. The
        // idle below runs that check, and the emptied list shows that a first start is handled as
        // an upgrade.
        cards.sync(false); // before the app's posted upgrade check has run
        assertFalse(cards.getCards().isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cards.getCards().isEmpty());
    }

    @Test
    public void translationsFetchedOverTheAirShowInPlaceOfTheBundledTexts() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // This activity's foreground triggers the translation fetch. The wait reads through
        // Restring's wrapped context until the fetched More title replaces the bundled one.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppWait.until(() -> "All the rest".equals(Restring.wrapContext(context).getString(R.string.more_title)), 30000);

        // A second activity is built because the first one set up its menu before the translations
        // arrived.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("All the rest", tabTitles(main).get(4));
    }

    /**
     * Files.walk yields the root first and every directory before its contents, so Files.copy
     * creates each directory before copying the files inside it. The target must not exist yet.
     * Returns the target as a File for FestivalApiServer.start.
     */
    private static File copyOf(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, to.resolve(from.relativize(file).toString()));
        }
        return to.toFile();
    }

    private MainActivity open(Uri uri) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).setData(uri)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * R.id.content is the container that holds the fragment of the current tab or opened link.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Titles are read in menu order, which is the order the bottom bar shows them.
     */
    private static List<String> tabTitles(MainActivity main) {
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

}
