/*
 * Exercises the feed and the module screens inside a visible MainActivity. Before each test the
 * local server starts, the main looper is idled so the start-up wipe runs, and the cards are
 * synced so the feed has content when the activity is set up. Each test syncs the provider it
 * needs, opens a module with a link through open, and inspects the views of the content fragment.
 * The row helper lays out a RecyclerView at a fixed size so view holders exist before a click. The
 * tests cover pull-to-refresh with and without a network, practical texts and links, the sponsors
 * filter, albums and full-screen images, rejected non-numeric links, favourites by day, the
 * Facebook sign-in switch and settings.
 */
package com.briterio.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briterio.R;
import com.briterio.albums.model.provider.AlbumDataProvider;
import com.briterio.base.CoreApp;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.MainActivity;
import com.briterio.base.view.ImageViewActivity;
import com.briterio.cards.model.provider.CardDataProvider;
import com.briterio.edition.model.provider.EditionDataProvider;
import com.briterio.facebookconnect.view.settings.FacebookLoginActivity;
import com.briterio.lineup.presentation.LineupFragment;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.model.provider.FavoritesDataProvider;
import com.briterio.practical.model.provider.PracticalDataProvider;
import com.briterio.sponsors.model.provider.SponsorsDataProvider;
import com.briterio.stubs.FestivalApiServer;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import com.briterio.run.AppWait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The feed, practical info, sponsors, albums, favourites and settings, as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class FeedAndInfoScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private FestivalApiServer server;
    /**
     * Kept so the Facebook test can drive window focus changes on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        ShadowLooper.idleMainLooper(); // the app's first-start wipe
        // Synced before the activity is built, so the feed shows the cards on its first bind.
        DataProviders.from(context).get(CardDataProvider.class).sync(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void theFeedIsTheFirstTabAndPullToRefreshSyncsTheCardsAgain() {
        RecyclerView feed = activity.findViewById(R.id.feedlist);
        AppWait.until(() -> shadowOf(activity.getWindow().getDecorView()).innerText().contains("Plan your weekend"), 10000); // the first card by priority
        int shown = feed.getAdapter().getItemCount(); // the two cards below the music widget

        CardDataProvider cards = DataProviders.from(context).get(CardDataProvider.class);
        // deleteAll empties the stored cards and updateCardslist tells the feed, which then drops
        // exactly the two card rows.
        cards.deleteAll();
        cards.updateCardslist();
        AppWait.until(() -> feed.getAdapter().getItemCount() == shown - 2, 10000);
        // Calls the fragment's onRefresh as a swipe would. The wait needs both the rows back and
        // the spinner stopped.
        refresh();
        AppWait.until(() -> feed.getAdapter().getItemCount() == shown && !((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh)).isRefreshing(), 10000);
    }

    @Test
    public void pullToRefreshWithoutNetworkSaysSo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so refresh shows the no-internet
        // message instead of syncing.
        shadowOf(manager).setActiveNetworkInfo(null);
        refresh();
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(activity.getWindow().getDecorView()).innerText().contains(context.getString(R.string.general_alert_no_internet)));
    }

    @Test
    public void practicalListsTheEntriesOpensATextAndRunsALink() {
        DataProviders.from(context).get(PracticalDataProvider.class).sync();
        open("briterio://practical");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the feed's delayed tutorial finds its view gone
        RecyclerView list = activity.findViewById(R.id.listview);
        // Two rows, one for each item of the default entry.
        assertEquals(2, list.getAdapter().getItemCount());

        // The first row opens its text in the detail view, with the entry's title in the toolbar.
        clickRow(list, 0);
        assertEquals("Opening hours", ((TextView) activity.findViewById(R.id.txt_toolbar_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detailView).getVisibility());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // The list is looked up again after going back, because the view found before belongs to
        // the screen that was left.
        clickRow(activity.findViewById(R.id.listview), 1);
        // The second row is a link, so the app starts an activity whose data is the entry's web
        // address.
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://127.0.0.1:18089/"), website.getData());
    }

    @Test
    public void aTabTappedAfterAMoreScreenOpenedFromTheFirstFeedShowsItsScreen() {
        DataProviders.from(context).get(EditionDataProvider.class).sync(); // the edition's tabs
        open("briterio://practical");
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).getMenu().performIdentifierAction(1, 0);
        ShadowLooper.idleMainLooper(); // the re-created first feed's entrance animation finds its view gone
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LineupFragment);
    }

    @Test
    public void sponsorsAreListedAndAFilterWithoutSponsorsShowsTheEmptyView() {
        DataProviders.from(context).get(SponsorsDataProvider.class).sync();
        open("briterio://sponsors");
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.listview)).getAdapter().getItemCount());

        // A filter tag that no sponsor carries leaves the list empty, so the empty view shows.
        open("briterio://sponsors?filter=none");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_sponsors_view).getVisibility());
    }

    @Test
    public void albumsOpenTheirItemsAndAnImageOpensFullScreen() {
        DataProviders.from(context).get(AlbumDataProvider.class).sync();
        open("briterio://albums");
        RecyclerView albums = activity.findViewById(R.id.listview);
        assertEquals(2, albums.getAdapter().getItemCount());

        // Clicking an album replaces the album list with the list of its items, which uses the
        // same view id and so is looked up again.
        clickRow(albums, 0);
        RecyclerView items = activity.findViewById(R.id.listview);
        assertEquals(2, items.getAdapter().getItemCount());
        clickRow(items, 0);
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        // The full-screen image receives the item's image address in the URL extra.
        assertEquals("http://127.0.0.1:18089/images/photo.png", image.getStringExtra("URL"));
    }

    @Test
    public void anAlbumLinkWithoutANumberIsIgnored() {
        // open returns false when the id after albums is not a number, so the link is not handled.
        assertFalse(CoreApp.from(activity).open(activity, Uri.parse("briterio://albums/abc")));
    }

    @Test
    public void aPracticalLinkWithoutANumberIsIgnored() {
        assertFalse(CoreApp.from(activity).open(activity, Uri.parse("briterio://practical/abc")));
    }

    @Test
    public void favouritesShowBookmarkedPerformancesByDay() {
        DataProviders.from(context).get(EditionDataProvider.class).sync();
        DataProviders.from(context).get(ArtistDataProvider.class).sync();
        // Bookmarks performance 11. The fragment of the link opens the favourites on its
        // performances tab.
        DataProviders.from(context).get(FavoritesDataProvider.class).setBookmarkedPerformance(11, true);
        open("briterio://favourites#performances");

        RecyclerView list = activity.findViewById(R.id.favorites);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The two rows are the day header, a TextView reading "Friday", and the bookmarked
        // performance under it.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Friday", ((TextView) row(list, 0)).getText().toString());
    }

    @Test
    public void theFavouritesSettingsPageHasTheFacebookSignInSwitch() {
        // A current token makes the switch start checked.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "user", null, null, null, null, null, null, null));
        open("briterio://favourites");
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The settings page is the last tab.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        SwitchCompat facebook = activity.findViewById(R.id.btnFacebookToggle);
        assertTrue(facebook.isShown() && facebook.isChecked());

        facebook.performClick(); // off: logs out
        assertNull(AccessToken.getCurrentAccessToken());
        facebook.performClick(); // on: the sign-in screen, which the stand-in ends unsigned
        assertEquals(FacebookLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The focus change stands for returning from the sign-in screen. After it the switch
        // reflects that no token is set.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertFalse(facebook.isChecked());
    }

    @Test
    public void settingsListTheSignInTogglesAndTheBuildInfo() {
        open("briterio://settings");
        String text = shadowOf(activity.getWindow().getDecorView()).innerText();
        assertTrue(text, text.contains(context.getString(R.string.identity_provider_spotify_title)));
        assertNotNull(activity.findViewById(R.id.btnToggle));
        // The version text equals the app_build_info string exactly.
        assertEquals(context.getString(R.string.app_build_info), ((TextView) activity.findViewById(R.id.txtVersionInfo)).getText().toString());
    }

    private void open(String uri) {
        // Asserting here makes an unhandled link fail at the open rather than at a later view
        // lookup.
        assertTrue(CoreApp.from(activity).open(activity, Uri.parse(uri)));
        ShadowLooper.idleMainLooper();
    }

    private void refresh() {
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.content)).onRefresh();
    }

    private void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that have not been laid out. Laying
     * out at 720 by 1280 creates the holders, so position must fall within the rows that fit.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

}
