/*
 * Opens a visible MainActivity against a local server and, before each test, waits until the POI
 * provider holds at least two non-empty categories from the start-up sync. The open helper routes
 * a link through CoreApp, idles the main looper and returns the text of the content container,
 * which the tests search for category and POI names. The tests cover the category tabs,
 * bookmarking a POI, the favourite-places widget, and which pager page a category link opens.
 */
package com.briterio.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.briterio.base.CoreApp;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.MainActivity;
import com.briterio.performers.model.provider.FavoritesDataProvider;
import com.briterio.pois.model.provider.PoiDataProvider;
import com.briterio.run.AppWait;
import com.briterio.stubs.FestivalApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The places browser (pois, pois/&lt;id&gt;) and its bookmarks, on the data the app syncs at start. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    private FestivalApiServer server;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        shadowOf(Looper.getMainLooper()).idle();
        // visible() attaches the window, so the views get laid out and can take clicks.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        PoiDataProvider pois = DataProviders.from(main).get(PoiDataProvider.class);
        AppWait.until(() -> pois.getNonEmptyCategories().size() >= 2, 10000);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private String open(String uri) {
        CoreApp.from(main).open(main, Uri.parse(uri));
        shadowOf(Looper.getMainLooper()).idle();
        // innerText joins the text of every view under the content container into one string.
        return shadowOf((View) main.findViewById(com.briterio.base.R.id.content)).innerText();
    }

    @Test
    public void categoriesAreTabsWithTheirPoisAndABookmarkIsKept() {
        String screen = open("briterio://pois");
        assertTrue(screen, screen.contains("Stages") && screen.contains("Services") && screen.contains("Main Stage"));

        // The first favourite button belongs to the POI with id 1, which the provider then reports
        // as bookmarked.
        main.findViewById(R.id.btn_favorite).performClick();
        assertTrue(DataProviders.from(main).get(FavoritesDataProvider.class).isBookmarkedPoi(1));

        FrameLayout parent = new FrameLayout(main);
        // The widget is built through CoreApp for the explore module. The parent lets the widget
        // measure against real layout parameters.
        View places = CoreApp.from(main).getWidget(main, "com.briterio.explore", "favoritepois", parent, null);
        parent.addView(places);
        // Measuring and laying out at 720 by 1280 makes the widget bind its rows. Only then does
        // the empty view hide and the bookmarked POI's text appear.
        parent.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 720, 1280);
        assertEquals(View.GONE, places.findViewById(R.id.emptyContainer).getVisibility());
        assertTrue(shadowOf(places).innerText().contains("Stages Main Stage"));
    }

    @Test
    public void aCategoryLinkOpensOnItsPage() {
        open("briterio://pois/2");
        ViewPager pager = main.findViewById(R.id.pager);
        // Category id 2 opens the second tab, index 1, titled "Services".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Services", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void aLinkWithATrailingSlashOpensTheFirstCategory() {
        open("briterio://pois/");
        // The empty segment after the slash falls back to the first page, index 0.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }
}
