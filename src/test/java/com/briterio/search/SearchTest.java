/*
 * Runs the search screen end to end under Robolectric. A FestivalApiServer serves DEFAULT_DATA,
 * MainActivity starts, and the test waits until PoiDataProvider has data. It then routes to the
 * pois link and presses the search item of the fragment in R.id.content. SearchActivity is built
 * from the intent that press started. Queries are typed into its SearchView, and the whole
 * screen's text is read back to see which artists and POIs are listed. The second test only checks
 * that destroying the search screen closes the cursor of results handed to it.
 */
package com.briterio.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import co.selrania.android.collections.collections.observable.CursorCollection;

import com.briterio.base.CoreApp;
import com.briterio.base.R;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.MainActivity;
import com.briterio.base.view.CoreFragment;
import com.briterio.performers.model.database.entity.Artist;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.pois.model.provider.PoiDataProvider;
import com.briterio.run.AppWait;
import com.briterio.search.view.SearchActivity;
import com.briterio.stubs.FestivalApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The search screen, opened from a screen's search button, on the data the app syncs at start. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set only by the first test and null in the second, so stopServer checks it before stopping.
     */
    private FestivalApiServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void searchFindsArtistsAndPoisByNameAndTagAndNothingForNoMatch() throws Exception {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        // Runs the tasks already queued on the main looper, so work posted at startup has run
        // before MainActivity is built.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        PoiDataProvider pois = DataProviders.from(main).get(PoiDataProvider.class);
        // Blocks for up to 10000 ms until the POI data has synced, since the tag query below
        // expects a POI among its results.
        AppWait.until(pois::hasData, 10000);
        CoreApp.from(main).open(main, Uri.parse("briterio://pois"));
        shadowOf(Looper.getMainLooper()).idle();
        CoreFragment explore = (CoreFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        explore.onMenuItemClick(new RoboMenuItem(R.id.btn_search));
        // The search button starts SearchActivity through the main activity, so the test takes
        // that intent and builds the activity itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The field is located by type, walking the whole decor view tree, and the first
        // SearchView found is used.
        SearchView field = find(search.getWindow().getDecorView(), SearchView.class);

        String byTag = query(search, field, "rock");
        // A tag query lists both artists and a POI. The whole screen text is the assertion
        // message, so a failure shows what was actually listed.
        assertTrue(byTag, byTag.contains("The Night Owls") && byTag.contains("Glass Harbour") && byTag.contains("Main Stage"));
        String byName = query(search, field, "food");
        assertTrue(byName, byName.contains("Food Court") && !byName.contains("Main Stage"));
        String none = query(search, field, "zzzz");
        // A query with no match must show the empty-results title and hide the result list
        // entirely.
        assertTrue(none, none.contains(search.getString(R.string.search_results_empty_title)));
        assertEquals(View.GONE, search.findViewById(R.id.list_results).getVisibility());
    }

    @Test
    public void leavingTheSearchClosesItsResults() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        // The results are cursor-backed and handed to the activity, which takes over their
        // closing: after pause, stop and destroy the cursor must be closed.
        CursorCollection<Artist> artists = DataProviders.from(controller.get()).get(ArtistDataProvider.class).search("rock");
        controller.get().addArtistResults(artists);
        controller.pause().stop().destroy();
        assertTrue(artists.getCursor().isClosed());
    }

    /**
     * Sets the text without submitting, then waits 20 rounds of 50 ms (about one second), idling
     * the main looper each round. This lets results that arrive later or from another thread be
     * posted and shown before the screen text is read.
     */
    private static String query(SearchActivity search, SearchView field, String text) throws Exception {
        field.setQuery(text, false);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf((View) search.findViewById(R.id.root_view)).innerText();
    }

    /**
     * Depth-first search from view that returns the first view of the given type in child order,
     * or null when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
