/*
 * Drives the full map screens through the app's own link handling on a MainActivity, fed by a
 * FestivalApiServer with the default data. startApp blocks until at least two POI categories, the
 * static map file in the external cache and the map options all exist, so no screen opens on
 * half-synced data. open hands a link to CoreApp and idles the main looper so the fragment
 * transaction has run before the content fragment is read. findMap walks the view tree to reach
 * the map view, and the tests inspect the markers, polygons, listeners and tile overlays it
 * records.
 */
package com.briterio.fullmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng;
import co.selrania.android.mobileservices.map.mapview.standin.StandInMap;
import co.selrania.android.mobileservices.map.mapview.standin.StandInMapView;

import com.briterio.base.CoreApp;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.MainActivity;
import com.briterio.basicmap.view.StaticMapFragment;
import com.briterio.fullmap.model.manager.HeatMapManager;
import com.briterio.fullmap.model.provider.MapOptionsProvider;
import com.briterio.fullmap.view.MapFragment;
import com.briterio.fullmap.view.MapSelectorFragment;
import com.briterio.pois.model.provider.PoiDataProvider;
import com.briterio.run.AppWait;
import com.briterio.stubs.FestivalApiServer;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import retrofit2.HttpException;
import uk.co.senab.photoview.PhotoView;

/** The dynamic map (dynamicmap), its modes and the static map (staticmap), on the data the app syncs at start. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    private FestivalApiServer server;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        // Idling first runs what the application posted to the main looper at start, before the
        // activity is built.
        shadowOf(Looper.getMainLooper()).idle();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        PoiDataProvider pois = DataProviders.from(main).get(PoiDataProvider.class);
        File staticMap = new File(main.getExternalCacheDir(), "basic_map_2026.png");
        // Waits up to 10000 ms. If the sync never writes a file of exactly this name, the wait
        // times out and every test fails in setup.
        AppWait.until(() -> pois.getNonEmptyCategories().size() >= 2 && staticMap.exists()
                && DataProviders.from(main).get(MapOptionsProvider.class).getMapOptions() != null, 10000);
    }

    @After
    public void stopServer() {
        // server is still null when FestivalApiServer.start threw, and the check keeps this hook
        // from adding a NullPointerException to that failure.
        if (server != null) server.stop();
    }

    private Fragment open(String uri) {
        CoreApp.from(main).open(main, Uri.parse(uri));
        shadowOf(Looper.getMainLooper()).idle();
        // The caller casts the result, so the cast only holds if the link maps to that fragment
        // class in the base content container.
        return main.getSupportFragmentManager().findFragmentById(com.briterio.base.R.id.content);
    }

    @Test
    public void theMapShowsThePoisAndATappedMarkerOrAreaShowsItsPoi() throws Exception {
        MapSelectorFragment selector = (MapSelectorFragment) open("briterio://dynamicmap");
        // The selector hosts the map as a child fragment, so it is looked up in the selector's
        // child manager and not in the activity's.
        MapFragment mapFragment = (MapFragment) selector.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        StandInMap map = findMap(mapFragment.requireView()).getMap();
        // The default data gives one area polygon and two point markers.
        assertEquals(1, map.getPolygons$festival_app().size());
        assertEquals(2, map.getMarkers$festival_app().size());

        // The marker listener is called directly with the first marker, and idling runs whatever
        // the click posted before the POI panel is checked.
        map.getMarkerClickListener$festival_app().onMarkerClick(map.getMarkers$festival_app().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, mapFragment.requireView().findViewById(R.id.poi_container).getVisibility());
        assertEquals("Food Court", ((TextView) mapFragment.requireView().findViewById(R.id.txt_name)).getText().toString());
        assertEquals(2, mapFragment.getSelectedPoi().getPoi().id);

        // A tap at 50.8502, 4.3503 falls inside the polygon and selects POI 1. The next tap, at
        // 50.8510 on the same longitude, is outside it and clears the selection to null.
        map.getMapClickListener$festival_app().onMapClick(new MSLatLng(50.8502, 4.3503));
        assertEquals(1, mapFragment.getSelectedPoi().getPoi().id);
        map.getMapClickListener$festival_app().onMapClick(new MSLatLng(50.8510, 4.3503));
        assertNull(mapFragment.getSelectedPoi());
    }

    @Test
    public void theSelectorSwitchesToTheStaticAndTheHeatMap() {
        MapSelectorFragment selector = (MapSelectorFragment) open("briterio://dynamicmap");
        View screen = selector.requireView();

        screen.findViewById(R.id.radioStatic).performClick();
        PhotoView staticMap = screen.findViewById(com.briterio.base.R.id.static_map);
        // The static view must already hold a drawable, which depends on the startApp wait having
        // required the synced file.
        assertNotNull(staticMap.getDrawable());

        screen.findViewById(R.id.radioHeatMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment mapFragment = (MapFragment) selector.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(mapFragment.getDisplayHeatMap());
        // The heat map is read synchronously as the first value of its observable, and the three
        // points are what the server's default data holds.
        assertEquals(3, DataProviders.from(main).get(HeatMapManager.class).getHeatMap().toBlocking().first().points.size());
        StandInMap map = findMap(mapFragment.requireView()).getMap();
        // The tile overlay is added asynchronously, so the test waits up to 5000 ms for exactly
        // one.
        AppWait.until(() -> map.getTileOverlays$festival_app().size() == 1, 5000);
        // the heat map has a tile where the service's points are (50.85 N 4.35 E, at zoom 15)
        assertNotSame(TileProvider.NO_TILE, map.getTileOverlays$festival_app().get(0).getTileProvider().getTile(16779, 10991, 15));

        screen.findViewById(R.id.radioMap).performClick();
        // Returning to the plain map must remove the heat map's tile overlay.
        assertTrue(map.getTileOverlays$festival_app().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws: the synced file is decoded for real
    public void theStaticMapShowsTheEditionsMapImage() {
        StaticMapFragment fragment = (StaticMapFragment) open("briterio://staticmap");
        PhotoView image = fragment.requireView().findViewById(com.briterio.base.R.id.static_map);
        // The view is drawn into a bitmap of its own laid-out size. The centre pixel then lands on
        // the map image and the top-left pixel outside it, so one assertion checks the image and
        // the other the background colour.
        Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(drawn));
        assertEquals(0xffff9800, drawn.getPixel(image.getWidth() / 2, image.getHeight() / 2)); // the map image's orange
        assertEquals(Color.parseColor("#fff3e0"), drawn.getPixel(0, 0)); // on the edition's static_map_bg_color
    }

    @Test
    public void aFriendLinkOpensTheMapOnThatFriend() {
        // The friend segment of the link reaches the fragment as its friend_name argument.
        assertEquals("Alice", open("briterio://dynamicmap/friend/Alice").getArguments().getString("friend_name"));
    }

    @Test(expected = HttpException.class)
    public void theHeatMapServicesErrorAnswerIsAnError() throws Exception {
        // The running server is replaced by one serving an empty directory. The heat map request
        // then gets an error status, and blocking on its first value raises the HttpException the
        // test expects.
        server.stop();
        server = FestivalApiServer.start(Files.createTempDirectory("no-data").toFile()); // answers 404 to every path
        DataProviders.from(main).get(HeatMapManager.class).getHeatMap().toBlocking().first();
    }

    /**
     * Depth-first search for the first StandInMapView, returning null when there is none. Callers
     * dereference the result at once, so a missing map view fails with a NullPointerException.
     */
    private static StandInMapView findMap(View view) {
        if (view instanceof StandInMapView) return (StandInMapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                StandInMapView map = findMap(((ViewGroup) view).getChildAt(i));
                if (map != null) return map;
            }
        }
        return null;
    }
}
