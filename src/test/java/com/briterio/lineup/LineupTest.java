/*
 * Opens the lineup, artists, calendar and artist-page links from MainActivity and checks what the
 * resulting lists and pages show. Setup syncs the edition, artist and stage providers against a
 * FestivalApiServer before the activity exists, so the screens open on stored data. list forces a
 * 1080 by 4000 measure and layout on a RecyclerView so that it binds items and creates child views
 * the tests can read. Two tests set the default zone to UTC to show that times follow the
 * festival's zone, not the device's.
 */
package com.briterio.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.briterio.base.CoreApp;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.MainActivity;
import com.briterio.edition.model.provider.EditionDataProvider;
import com.briterio.lineup.presentation.ArtistsFragment;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.model.provider.FavoritesDataProvider;
import com.briterio.performers.model.provider.StageDataProvider;
import com.briterio.performers.presentation.ArtistDetailActivity;
import com.briterio.performers.view.FavoriteArtistButton;
import com.briterio.stubs.FestivalApiServer;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lineup, artists and calendar links and the artist page, from the main screen with the stand-in API's data. */
@RunWith(RobolectricTestRunner.class)
public class LineupTest {

    private FestivalApiServer server;
    private MainActivity main;

    @Before
    public void startWithData() throws Exception {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        shadowOf(Looper.getMainLooper()).idle(); // the app's first-start wipe
        DataProviders providers = DataProviders.from(RuntimeEnvironment.getApplication());
        // All three syncs are called before MainActivity is built, so its screens read data
        // already stored.
        providers.get(EditionDataProvider.class).sync();
        providers.get(ArtistDataProvider.class).sync();
        providers.get(StageDataProvider.class).sync();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopApi() {
        server.stop();
    }

    /** Opens the link from the main screen and gives the fragment it shows. */
    private Fragment open(String link) {
        CoreApp.from(main).open(main, Uri.parse(link));
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static RecyclerView list(Fragment fragment, int listId) {
        RecyclerView list = fragment.requireView().findViewById(listId);
        // Without an explicit measure and layout the list has no size and creates no children. A
        // fixed height of 4000 leaves room for every row of these short lists, which getChildAt in
        // the tests relies on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void lineupShowsTheFirstDaysPerformancesOverItsStages() {
        // The lineup screen nests its day view as a child fragment in lineup_container.
        Fragment day = open("briterio://lineup").getChildFragmentManager().findFragmentById(R.id.lineup_container);

        // Three items is the first day's performance count in the default data.
        assertEquals(3, list(day, R.id.lineup_view).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, day.requireView().findViewById(R.id.stage_selector).getVisibility());
    }

    @Test
    public void artistsShowAsGridAndListAndTheStarShowsFavouritesOnly() {
        ArtistsFragment artists = (ArtistsFragment) open("briterio://artists");
        assertEquals(3, list(artists, R.id.explore_lineup).getAdapter().getItemCount());

        Toolbar toolbar = artists.requireView().findViewById(R.id.toolbar);
        // The favourites filter is driven through onMenuItemClick with the toolbar's menu item, so
        // no menu view has to be drawn. With nothing favourited yet, the empty view shows.
        artists.onMenuItemClick(toolbar.getMenu().findItem(R.id.btn_favorite));
        assertEquals(View.VISIBLE, artists.requireView().findViewById(R.id.empty_container).getVisibility());

        DataProviders.from(main).get(FavoritesDataProvider.class).setFavoritedArtist(2, true);
        // After artist 2 is favourited, the filter is toggled off and on again, so it is applied
        // anew and the list holds just that artist.
        artists.onMenuItemClick(toolbar.getMenu().findItem(R.id.btn_favorite));
        artists.onMenuItemClick(toolbar.getMenu().findItem(R.id.btn_favorite));
        assertEquals(1, list(artists, R.id.explore_lineup).getAdapter().getItemCount());

        // A–Z: a letter over each artist here
        assertEquals(6, list(open("briterio://artists#list"), R.id.explore_lineup).getAdapter().getItemCount());
    }

    @Test
    public void calendarListsTheFirstDaysPerformancesAtTheFestivalsTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // a device outside the festival's zone
        Fragment day = open("briterio://calendar").getChildFragmentManager().findFragmentById(R.id.lineup_container);
        RecyclerView performances = list(day, R.id.lineup_view);

        assertEquals(3, performances.getAdapter().getItemCount());
        // Row 0 is the first laid-out performance. Its subtitle joins the date, the 12-hour time
        // and the stage, and the time is in the festival's zone although the device is on UTC.
        String subtitle = ((TextView) performances.getChildAt(0).findViewById(R.id.txt_subtitle)).getText().toString();
        assertEquals("Fri, 10 Jul 2026, 07:30 PM · The Tent", subtitle); // 19:30 in Brussels
    }

    @Test
    public void tappingAPerformanceOpensTheArtistPageAtTheSameTimeWhoseFavouriteIsKept() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // a device outside the festival's zone
        Fragment day = open("briterio://lineup").getChildFragmentManager().findFragmentById(R.id.lineup_container);
        View tile = list(day, R.id.lineup_view).getChildAt(0);
        // The click starts ArtistDetailActivity from MainActivity, so the intent is taken from
        // MainActivity's shadow.
        tile.performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), next.getComponent().getClassName());
        // The tracking extra names the screen the page was opened from.
        assertEquals("lineup", next.getStringExtra("tracking"));
        ArtistDetailActivity page = Robolectric.buildActivity(ArtistDetailActivity.class, next).setup().get();
        assertFalse(page.isFinishing());
        // The page lists one performance, and its time text must equal the tile's subtitle, so
        // both screens format the same instant in the same way.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.performanceItemsContainer)).getChildCount());
        assertEquals(((TextView) page.findViewById(R.id.txt_time)).getText().toString(),
                ((TextView) tile.findViewById(R.id.txt_subtitle)).getText().toString());

        FavoriteArtistButton favourite = page.findViewById(R.id.btn_favorite);
        // Building a second page from the same intent after the tap shows that the favourite was
        // stored, not only toggled in the first page's view.
        favourite.performClick();
        page = Robolectric.buildActivity(ArtistDetailActivity.class, next).setup().get();
        assertTrue(((FavoriteArtistButton) page.findViewById(R.id.btn_favorite)).isSelected());
    }

    @Test
    public void theArtistPagesSocialLinksShowInAColourPerNetwork() {
        open("briterio://artists/1"); // The Night Owls: website, Instagram, Spotify
        // An artists link with an id starts the artist page instead of showing a fragment, so its
        // intent is replayed into an activity.
        ViewGroup links = Robolectric.buildActivity(ArtistDetailActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().findViewById(R.id.social_container);
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < links.getChildCount(); i++) {
            // Each icon's default tint goes into a set. A set as large as the child count means no
            // two networks share a colour, and a size above one rules out a single tint for all.
            colours.add(((ImageView) links.getChildAt(i)).getImageTintList().getDefaultColor());
        }
        assertEquals(links.getChildCount(), colours.size());
        assertTrue(colours.size() > 1);
    }
}
