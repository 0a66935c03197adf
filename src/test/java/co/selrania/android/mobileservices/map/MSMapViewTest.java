/*
 * Drives MSMapView through the lifecycle calls a map screen makes, then checks what it draws and
 * where taps go. createMap creates and starts a 400 by 400 view, lays it out and idles the main
 * looper so the getMapAsync callback stores the map. Both tests point the camera at SQUARE, which
 * spans -1 to 1 in latitude and longitude, so a coordinate maps to x = (lng + 1) / 2 * 400 and y =
 * (1 - lat) / 2 * 400. Drawing is checked by reading pixels from a bitmap, and taps are sent as
 * raw touch events.
 */
package co.selrania.android.mobileservices.map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import co.selrania.android.mobileservices.map.mapview.compitability.cameraupdate.MSCameraUpdate;
import co.selrania.android.mobileservices.map.mapview.compitability.groundoverlay.MSGroundOverlayOptions;
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng;
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds;
import co.selrania.android.mobileservices.map.mapview.compitability.map.IMSMap;
import co.selrania.android.mobileservices.map.mapview.compitability.map.MSMap;
import co.selrania.android.mobileservices.map.mapview.compitability.markeroptions.MSMarkerOptions;
import co.selrania.android.mobileservices.map.mapview.compitability.polygon.IMSPolygon;
import co.selrania.android.mobileservices.map.mapview.compitability.polygonoptions.MSPolygonOptions;
import co.selrania.android.mobileservices.map.mapview.view.MSMapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The map wrapper as the map screen drives it; here Google's map can't run, so the stand-in draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MSMapViewTest {
    private static final int SIZE = 400;
    /** Fills the 400px square view once the camera has moved to it. */
    private static final MSLatLngBounds SQUARE = new MSLatLngBounds(new MSLatLng(-1, -1), new MSLatLng(1, 1));

    private MSMapView mapView;
    private IMSMap map;

    @Before
    public void createMap() {
        mapView = new MSMapView(ApplicationProvider.getApplicationContext());
        mapView.onCreateViewRoot(null);
        mapView.onCreate(null);
        // map stays null until this callback runs. The tests read it only after createMap has
        // idled the looper.
        mapView.getMapAsync(ready -> map = ready);
        mapView.onStart();
        mapView.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, SIZE, SIZE);
        // Runs queued main-thread work, including handing the map to the getMapAsync callback,
        // which the first test checks with assertNotNull.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void drawsOverlayPolygonAndMarkerWhereTheCameraShowsThem() {
        assertNotNull(map);
        // With no base map, the pixels the test reads show only the items added below.
        map.setMapType(MSMap.MapType.MAP_TYPE_NONE);
        // The overlay covers latitude 0 to 1 and longitude 0 to 1, the upper-right quadrant: x
        // from 200 to 400 and y from 0 to 200, so pixel (300, 100) is blue.
        map.addGroundOverlay(new MSGroundOverlayOptions(solid(Color.BLUE),
                new MSLatLngBounds(new MSLatLng(0, 0), new MSLatLng(1, 1))));
        // The polygon covers the lower-left quadrant, x from 0 to 200 and y from 200 to 400. Pixel
        // (100, 300) is therefore green, and stroke width 0 keeps an outline colour out of it.
        IMSPolygon polygon = map.addPolygon(MSPolygonOptions.create().addAll(
                new MSLatLng(-1, -1), new MSLatLng(0, -1), new MSLatLng(0, 0), new MSLatLng(-1, 0)));
        polygon.setFillColor(Color.GREEN);
        polygon.setStrokeWidth(0);
        // Latitude 0.5 and longitude -0.5 give x = 0.5 / 2 * 400 = 100 and y = 0.5 / 2 * 400 =
        // 100. The 0.5 anchors centre the 20 pixel bitmap there, covering 90 to 110 on both axes.
        map.addMarker(new MSMarkerOptions(new MSLatLng(0.5, -0.5), solid(Color.MAGENTA), "poi-7", 0.5f, 0.5f));
        map.moveCamera(MSCameraUpdate.newLatLngBounds(SQUARE, 0));

        Bitmap screen = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(screen));
        assertEquals(Color.BLUE, screen.getPixel(300, 100));
        assertEquals(Color.GREEN, screen.getPixel(100, 300));
        assertEquals(Color.MAGENTA, screen.getPixel(100, 100));
        // Pixel (300, 300) is latitude -0.5 and longitude 0.5, in the lower-right quadrant, which
        // neither the overlay nor the polygon covers.
        assertNotEquals(Color.BLUE, screen.getPixel(300, 300));
        assertNotEquals(Color.GREEN, screen.getPixel(300, 300));
    }

    @Test
    public void aTapOnAMarkerGoesToTheMarkerListenerAndOneElsewhereToTheMapListener() {
        List<String> markerClicks = new ArrayList<>();
        List<MSLatLng> mapClicks = new ArrayList<>();
        // add returns true, which in the Maps click-listener convention marks the marker click as
        // consumed. The single map click asserted below relies on the marker tap not reaching the
        // map listener too.
        map.setOnMarkerClickListener(marker -> markerClicks.add(marker.getSnippet()));
        map.setOnMapClickListener(mapClicks::add);
        map.addMarker(new MSMarkerOptions(new MSLatLng(0.5, -0.5), solid(Color.MAGENTA), "poi-7", 0.5f, 0.5f));
        map.animateCamera(MSCameraUpdate.newLatLngBounds(SQUARE, 0));

        // The first tap lands on the marker centred at (100, 100); the second lands on empty map.
        tap(100, 100);
        tap(300, 300);

        assertEquals(List.of("poi-7"), markerClicks);
        assertEquals(1, mapClicks.size());
        // Converted back: latitude = 1 - 300 / 400 * 2 = -0.5 and longitude = 300 / 400 * 2 - 1 =
        // 0.5.
        assertEquals(-0.5, mapClicks.get(0).getLatitude(), 1e-6);
        assertEquals(0.5, mapClicks.get(0).getLongitude(), 1e-6);
    }

    private static Bitmap solid(int color) {
        // A 20 by 20 bitmap in one colour, so any pixel inside the drawn image reads exactly that
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP at the same point 50 ms apart, with no movement, so the pair reads as a
        // tap rather than a drag or a long press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
