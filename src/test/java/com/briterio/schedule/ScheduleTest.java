package com.briterio.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.briterio.base.model.preferences.UserPreferences;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.MainActivity;
import com.briterio.base.view.DaySelectorView;
import com.briterio.edition.model.provider.EditionDataProvider;
import com.briterio.performers.model.database.entity.Performance;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.model.provider.FavoritesDataProvider;
import com.briterio.performers.model.provider.StageDataProvider;
import com.briterio.schedule.view.PerformanceView;
import com.briterio.stubs.FestivalApiServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The timetable as the app opens it from a briterio://schedule link, over the stand-in API's two days. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp-mdpi")
public class ScheduleTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private FestivalApiServer server;

    @Before
    public void syncTheFestival() throws Exception {
        // A new server for each test, stopped in stopApi.
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        shadowOf(Looper.getMainLooper()).idle(); // the app's first-start wipe
        DataProviders.from(context).get(EditionDataProvider.class).sync();
        DataProviders.from(context).get(ArtistDataProvider.class).sync();
        DataProviders.from(context).get(StageDataProvider.class).sync();
    }

    @After
    public void stopApi() {
        if (server != null) server.stop();
    }

    @Test
    public void theDayShowsItsStagesAsColumnsAndPerformancesByTimeAndSwitchesDays() {
        View screen = openSchedule().getWindow().getDecorView();

        // Friday: Glass Harbour (tent, 19:30-20:30) overlaps The Night Owls (main stage, 20:00-21:00)
        assertEquals(List.of("Main Stage", "The Tent", "Club"), headers(screen));
        // Cell positions are compared with each other, so the checks hold whatever the absolute
        // offsets are.
        Map<String, View> cells = cells(screen);
        View owls = cells.get("The Night Owls"), harbour = cells.get("Glass Harbour");
        // The one-hour Owls cell gives the column width and, at half its height, the height of
        // half an hour. Harbour starts at 19:30 and Owls at 20:00, so Owls' top is one half-hour
        // below Harbour's.
        int column = owls.getWidth(), halfHour = owls.getHeight() / 2;
        assertEquals(column, harbour.getLeft() - owls.getLeft());
        // Club is two columns to the right of the Main Stage.
        assertEquals(2 * column, cells.get("Pulse Theory").getLeft() - owls.getLeft());
        assertEquals(halfHour, owls.getTop() - harbour.getTop());
        // Four half-hours means Pulse Theory starts two hours after The Night Owls.
        assertEquals(4 * halfHour, cells.get("Pulse Theory").getTop() - owls.getTop());

        ((DaySelectorView) screen.findViewById(R.id.dayselector)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Main Stage", "The Tent"), headers(screen));
        // The map order comes from cells' left-then-top sort, so this also fixes where the two
        // cells sit.
        assertEquals(List.of("Pulse Theory", "The Night Owls"), new ArrayList<>(cells(screen).keySet()));
    }

    @Test
    public void landscapeShowsTheGridWithWiderColumns() {
        View portrait = openSchedule().getWindow().getDecorView();
        int portraitColumn = cells(portrait).get("The Night Owls").getWidth();

        // "+land" changes only the orientation; the next openSchedule builds a new activity in
        // that configuration.
        RuntimeEnvironment.setQualifiers("+land");
        View landscape = openSchedule().getWindow().getDecorView();
        assertEquals(List.of("Main Stage", "The Tent", "Club"), headers(landscape));
        int column = cells(landscape).get("The Night Owls").getWidth();
        assertTrue(column > portraitColumn);
        // In landscape the three columns split the schedule's width exactly, by integer division.
        assertEquals(landscape.findViewById(R.id.schedule).getWidth() / 3, column);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void scrollingTheGridStopsAtItsEdgesAndTheStageNamesFollow() {
        View screen = openSchedule().getWindow().getDecorView();
        RecyclerView grid = screen.findViewById(R.id.schedule);
        // Scrolls far past the content in both directions; the checks below show that the grid
        // stops at its edges.
        grid.scrollBy(1000, 1000);

        // three 120 px columns in 320 px; the last performance (Pulse Theory, club) ends the day
        View pulse = cells(screen).get("Pulse Theory");
        assertEquals(grid.getWidth(), pulse.getRight());
        assertEquals(grid.getHeight() - grid.getPaddingBottom(), pulse.getBottom());
        // The stage row is shifted by the horizontal overflow: 320 − 3 × 120 = −40 px, so it stays
        // in line with the scrolled columns.
        assertEquals(grid.getWidth() - 3 * 120, (int) screen.findViewById(R.id.stageList).getTranslationX());
    }

    @Test
    public void aLongPressBookmarksThePerformanceForTheFavourites() {
        View screen = openSchedule().getWindow().getDecorView();
        cells(screen).get("The Night Owls").performLongClick();

        List<String> bookmarked = new ArrayList<>();
        for (Performance p : DataProviders.from(context).get(FavoritesDataProvider.class).getBookmarkedPerformances()) {
            bookmarked.add(p.getId());
        }
        // Only performance 11 is bookmarked, which is the Night Owls' set that was long-pressed.
        assertEquals(List.of("11"), bookmarked);
    }

    @Test
    public void theBookmarksFilterShowsOnlyTheStagesOfBookmarkedPerformances() {
        // Bookmarked before the activity opens, so the screen loads with the bookmark already
        // stored.
        DataProviders.from(context).get(FavoritesDataProvider.class).setBookmarkedPerformance(21, true);
        View screen = openSchedule().getWindow().getDecorView();

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.btn_bookmarks, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the Club column is left, holding Pulse Theory, the performance of the bookmark on
        // 21.
        assertEquals(List.of("Club"), headers(screen));
        assertEquals(List.of("Pulse Theory"), new ArrayList<>(cells(screen).keySet()));

        // Saturday holds no bookmark: its empty state, under no stage names of Friday
        ((DaySelectorView) screen.findViewById(R.id.dayselector)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The stage header row is hidden together with the grid.
        assertFalse(screen.findViewById(R.id.stageList).isShown());
        assertTrue(shadowOf(screen).innerText().contains(context.getString(R.string.schedule_empty_title)));
    }

    @Test
    public void draggingAStageReordersTheColumnsAndTheOrderIsKept() {
        View screen = openSchedule().getWindow().getDecorView();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.btn_reorder, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // long-press "Club" (the third row) and drag it above the second
        ViewGroup list = screen.findViewById(R.id.list_stages);
        // The list's first row must start below the toolbar, not underneath it.
        assertTrue(list.getTop() + list.getChildAt(0).getTop() >= screen.findViewById(R.id.toolbar).getBottom());
        View club = list.getChildAt(2);
        // The touch point is 10 px inside the Club row; the target lies one row height plus 5 px
        // higher, just above the second row.
        float x = club.getX() + 10, y = club.getY() + 10, to = y - club.getHeight() - 5;
        long down = SystemClock.uptimeMillis();
        // All three events share the down time. A second of clock after DOWN passes the long-press
        // timeout so that the drag starts, and the two MOVE events with 100 ms between them let
        // the rows swap.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int move = 0; move < 2; move++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, to, 0));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(List.of("Main Stage", "Club", "The Tent"), headers(screen));
        // The new order is saved in UserPreferences as stage ids: Main Stage 1, Club 3, The Tent
        // 2.
        assertArrayEquals(new String[]{"1", "3", "2"}, UserPreferences.getStagesOrder(context));
        // A freshly opened schedule reads the saved order back.
        assertEquals(List.of("Main Stage", "Club", "The Tent"), headers(openSchedule().getWindow().getDecorView()));
    }

    @Test
    public void theTimetableAndItsDayOutlastRotations() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup(); // the first tab
        ((BottomNavigationView) controller.get().findViewById(R.id.bottomNavigationView)).getMenu().performIdentifierAction(2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((DaySelectorView) controller.get().findViewById(R.id.dayselector)).setSelection(1);
        // Rotates to landscape, then back to portrait; after each change the selected second day,
        // with its two stages, must still be shown.
        for (String qualifiers : new String[]{"+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            controller.configurationChange().visible();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("Main Stage", "The Tent"), headers(controller.get().getWindow().getDecorView()));
            // The product is positive only when the stage row has a height and the hour list has a
            // width, that is, when both were laid out again after the rotation.
            assertTrue(controller.get().findViewById(R.id.stageList).getHeight() * controller.get().findViewById(R.id.hourList).getWidth() > 0);
        }
    }

    @Test
    public void aBackPressAfterLeavingTheOpenReorderListGoesBackToTheFirstTab() {
        MainActivity activity = openSchedule();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.btn_reorder, 0);
        BottomNavigationView tabs = activity.findViewById(R.id.bottomNavigationView);
        // Leaves the timetable, with its reorder list still open, for the tab with menu id 1.
        tabs.getMenu().performIdentifierAction(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        // After the back press the first tab, at menu index 0, is checked.
        assertTrue(tabs.getMenu().getItem(0).isChecked());
    }

    /** The artists/<id> link is the performers module's to open (its NavigationManager). */
    @Test
    public void tappingAPerformanceOpensItsArtistPage() {
        MainActivity activity = openSchedule();
        cells(activity.getWindow().getDecorView()).get("Pulse Theory").performClick();

        // Robolectric records the start instead of performing it, so the target class is read from
        // the recorded intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.briterio.performers.presentation.ArtistDetailActivity", next.getComponent().getClassName());
    }

    /**
     * An ACTION_VIEW intent with the schedule link; the idle drains the work posted during setup,
     * so the grid is filled and laid out before the caller reads it.
     */
    private MainActivity openSchedule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("briterio://schedule"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Assumes that every child of stageList is a TextView, and keeps their order.
     */
    private static List<String> headers(View screen) {
        ViewGroup stageList = screen.findViewById(R.id.stageList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stageList.getChildCount(); i++) {
            names.add(((TextView) stageList.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** The grid's shown performance cells by title, left to right then top to bottom. */
    private static Map<String, View> cells(View screen) {
        ViewGroup grid = screen.findViewById(R.id.schedule);
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // PerformanceViews that are not visible are skipped, so only the cells actually on
            // screen are counted.
            if (grid.getChildAt(i) instanceof PerformanceView && grid.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(grid.getChildAt(i));
            }
        }
        // Sorting by left, then by top, orders the cells column by column from top to bottom, and
        // the LinkedHashMap keeps that order. A later cell with the same title replaces the
        // earlier one.
        shown.sort((a, b) -> a.getLeft() != b.getLeft() ? a.getLeft() - b.getLeft() : a.getTop() - b.getTop());
        Map<String, View> cells = new LinkedHashMap<>();
        for (View cell : shown) {
            cells.put(((TextView) cell.findViewById(R.id.txt_title)).getText().toString(), cell);
        }
        return cells;
    }
}
