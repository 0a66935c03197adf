/*
 * Checks that the artist and stage syncs make the local database match what FestivalApiServer
 * serves from DEFAULT_DATA, and that favouriting an artist bookmarks its performances and
 * schedules their reminders. A new server is started before each test and stopped after it, so
 * every sync inside a test reads the same default data. The repo helper goes straight to
 * DatabaseStorage's repositories: tests use it to seed rows before a sync, or to rewrite rows
 * behind the providers, and then read them back through the providers.
 */
package com.briterio.performers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import co.selrania.android.orm.base.BaseRepository;

import com.briterio.base.model.database.DatabaseStorage;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.performers.model.database.entity.Artist;
import com.briterio.performers.model.database.entity.Performance;
import com.briterio.performers.model.database.entity.Reminder;
import com.briterio.performers.model.database.entity.SocialLinkElement;
import com.briterio.performers.model.database.entity.Stage;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.model.provider.FavoritesDataProvider;
import com.briterio.performers.model.provider.StageDataProvider;
import com.briterio.stubs.FestivalApiServer;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerformersSyncTest {

    /**
     * Robolectric's application for the running test; every provider and repository below is
     * reached through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private FestivalApiServer server;

    @Before
    public void startApi() throws Exception {
        // The field keeps the running server so that stopApi can shut it down after the test.
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
    }

    @After
    public void stopApi() {
        // The field stays null when start threw, and the guard keeps teardown from adding a
        // NullPointerException on top of that failure.
        if (server != null) server.stop();
    }

    /**
     * Returns the repository for an entity class from DatabaseStorage, without going through a
     * data provider.
     */
    private <T extends co.selrania.android.orm.base.BaseEntity> BaseRepository<T> repo(Class<T> type) {
        return DatabaseStorage.get(context).getRepository(type);
    }

    @Test
    public void artistSyncStoresArtistsPerformancesAndTagsAndDropsDeletedOnes() {
        // An artist with id 4 is stored before the sync, and the has("4") check below expects it
        // to be gone, which shows that the sync removes local rows the server does not list.
        Artist stale = new Artist();
        stale.id = 4;
        stale.name = "Cancelled Act";
        repo(Artist.class).addOrReplace(stale);

        ArtistDataProvider artists = DataProviders.from(context).get(ArtistDataProvider.class);
        artists.sync();

        // Three artists remain after the sync; the seeded one is not among them.
        assertEquals(3, artists.getAll().size());
        assertFalse(artists.has("4"));
        Artist owls = artists.find("1");
        assertEquals("https://owls.example", owls.links.website);
        assertEquals(1, owls.tracks.size());
        assertEquals("sp-owls", owls.tracks.get(0).artist_spotify_id);
        assertEquals(SocialLinkElement.Type.WEBSITE, owls.links.asList().get(0).type);
        // performance 13 is deleted on the API
        assertEquals(5L, artists.getTotalPerformances());
        assertNull(artists.findPerformance("13"));
        assertEquals("1", artists.findPerformance("11").artist_id);
        // Filtering the lineup by the tag "rock" gives two artists, which shows that the tags were
        // stored with the artists.
        assertEquals(2, artists.getLineupArtists("rock", null, false).size());
        // Day 1 has performances and so has a time window; day 9 has none and gives null.
        assertNotNull(artists.getDayTimewindow(1, null, null));
        assertNull(artists.getDayTimewindow(9, null, null));
    }

    @Test
    public void stageSyncStoresPublishedStagesWithNormalisedColoursInDayOrder() {
        Stage old = new Stage();
        // Stage 4 is seeded so that the find("4") check can show that the sync drops it.
        old.id = 4;
        repo(Stage.class).addOrReplace(old);
        // Artists are synced first so that performances are stored, because the per-day stage
        // queries below depend on them.
        DataProviders.from(context).get(ArtistDataProvider.class).sync();

        StageDataProvider stages = DataProviders.from(context).get(StageDataProvider.class);
        stages.sync();

        List<Stage> all = stages.getAll();
        assertEquals(3, all.size());
        assertNull(stages.find("4"));
        // Colours are read back as lower-case hex with a leading '#', the normalised form the test
        // name refers to.
        assertEquals("#e63946", stages.find("1").color);
        assertEquals("#457b9d", stages.find("3").color);
        // day 1: main stage (owls), tent (harbour), club (pulse); only rock on the tent and main stage
        assertEquals(3, stages.getStagesForDay(1, null, null).size());
        assertEquals(2, stages.getStagesForDay(1, "rock", null).size());
        // Passing the bookmarked set {"11"} for day 1 leaves only stage "1"; ids keeps the list
        // order, so any extra or reordered stage fails the check.
        assertEquals(Collections.singletonList("1"), ids(stages.getFavoriteStagesForDay(1, Collections.singleton("11"), null, null)));
    }

    @Test
    public void favouritingAnArtistBookmarksItsPerformancesWithReminders() {
        ArtistDataProvider artists = DataProviders.from(context).get(ArtistDataProvider.class);
        artists.sync();
        // move the artist's performances into the future so their reminders are due
        for (String id : new String[]{"11", "12"}) {
            Performance p = artists.findPerformance(id);
            // The start is set far ahead of any clock the test may run under, so the reminders
            // stay due.
            p.start_time = "2099-07-10T20:00:00+0200";
            p.end_time = "2099-07-10T21:00:00+0200";
            // Saved through the repository so that the favouriting below reads the moved times.
            repo(Performance.class).addOrReplace(p);
        }

        FavoritesDataProvider favorites = DataProviders.from(context).get(FavoritesDataProvider.class);
        // Favouriting artist 1 bookmarks its performances 11 and 12; 21 belongs to another artist
        // and stays unbookmarked.
        favorites.setFavoritedArtist(1, true);

        assertTrue(favorites.isBookmarkedPerformance(11));
        assertTrue(favorites.isBookmarkedPerformance(12));
        assertFalse(favorites.isBookmarkedPerformance(21));
        Reminder reminder = repo(Reminder.class).findById("11");
        assertNotNull(reminder);
        // The reminder is stored under the performance id, and its time is the start minus 15 × 60
        // × 1000 = 900000 ms, fifteen minutes earlier.
        assertEquals(artists.findPerformance("11").getStartMillis() - 15 * 60 * 1000L, reminder.time);
        // Robolectric's AlarmManager shadow holds two alarms, one for each bookmarked performance.
        assertEquals(2, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // un-bookmarking removes the reminder; a sync brings back the served (past) start, so the
        // reminder of 11 goes too
        favorites.setBookmarkedPerformance(12, false);
        assertNull(repo(Reminder.class).findById("12"));
        artists.sync();
        // The bookmark on 11 survives the sync; only its reminder is dropped.
        assertTrue(favorites.isBookmarkedPerformance(11));
        assertNull(repo(Reminder.class).findById("11"));
    }

    /**
     * Maps stages to their ids in list order, so the assertion compares the order as well as the
     * content.
     */
    private static List<String> ids(List<Stage> stages) {
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        for (Stage s : stages) ids.add(s.getId());
        return ids;
    }
}
