/*
 * Adapts Google's MapView to IMSMapViewHelper. Its factory picks this class or
 * StandInMapViewHelper depending on whether Google's Maps SDK initializes on the device.
 */
package co.selrania.android.mobileservices.map.mapview.viewhelper

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import co.selrania.android.mobileservices.map.mapview.compitability.map.MSMap
import co.selrania.android.mobileservices.map.mapview.standin.StandInMapViewHelper
import co.selrania.android.mobileservices.map.mapview.view.MSMapView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer

/** Drives Google's MapView. */
class MSMapViewHelper private constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : IMSMapViewHelper {

    /**
     * Without attrs the one-argument MapView constructor is used, so defStyleAttr only takes
     * effect when XML attributes are given.
     */
    override val view = if (attrs == null) MapView(context) else MapView(context, attrs, defStyleAttr)

    override fun onCreate(savedInstanceState: Bundle?) = view.onCreate(savedInstanceState)

    /**
     * Each call wraps the GoogleMap in a new MSMap before handing it to the callback.
     */
    override fun getMapAsync(callback: MSMap.OnMapReadyCallback) = view.getMapAsync { callback.onMapReady(MSMap(it)) }

    // MSMapView's owners forward no resume or pause, so the map also resumes and pauses with start and stop.
    override fun onStart() {
        // Start comes before resume, and pause before stop in onStop, which matches the order of
        // Android's own lifecycle.
        view.onStart()
        view.onResume()
    }

    override fun onStop() {
        view.onPause()
        view.onStop()
    }

    override fun onDestroy() = view.onDestroy()

    companion object {
        /**
         * Google's map where Google's Maps SDK initializes (it needs Google Play services on the
         * device), else the stand-in map. DEFAULT_MODE is the one [mapViewMode] there is.
         */
        @JvmStatic
        fun create(context: Context, attrs: AttributeSet?, defStyleAttr: Int,
                   mapViewMode: MSMapView.MSMapViewMode): IMSMapViewHelper =
            if (MapsInitializer.initialize(context) == ConnectionResult.SUCCESS) {
                // initialize returns a ConnectionResult code, and any code other than SUCCESS
                // gives StandInMapViewHelper; the constructor is private, so this is the only way
                // to build the Google helper.
                MSMapViewHelper(context, attrs, defStyleAttr)
            } else {
                StandInMapViewHelper(context)
            }
    }
}
