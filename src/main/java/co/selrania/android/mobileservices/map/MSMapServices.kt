/*
 * Gives static entry points for the map services: one builds a map view helper from view
 * attributes and a map view mode, and the other sums the path length through a sequence of
 * coordinates.
 */
package co.selrania.android.mobileservices.map

import android.content.Context
import android.location.Location
import android.util.AttributeSet

import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng
import co.selrania.android.mobileservices.map.mapview.view.MSMapView
import co.selrania.android.mobileservices.map.mapview.viewhelper.IMSMapViewHelper
import co.selrania.android.mobileservices.map.mapview.viewhelper.MSMapViewHelper

object MSMapServices {
    const val SERVICE_NAME = "Map Services"

    /**
     * Creates the map view helper for the given view attributes and map view mode.
     */
    @JvmStatic
    @JvmOverloads
    fun getMapViewHelper(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
        mapViewMode: MSMapView.MSMapViewMode = MSMapView.MSMapViewMode.DEFAULT_MODE
    ): IMSMapViewHelper {
        return MSMapViewHelper.create(context, attrs, defStyleAttr, mapViewMode)
    }


    /**
     * @return the distance between provided list of latlngs
     */
    @JvmStatic
    fun distanceBetween(vararg points: MSLatLng): Float {
        var index = 0
        var distance = 0f
        for (latlng in points) {
            val nextIndex = index + 1
            // The last point has no successor, so it is skipped; this also keeps points[nextIndex]
            // within range.
            if (index != points.lastIndex) {
                val from = Location("")
                from.latitude = latlng.latitude
                from.longitude = latlng.longitude
                val to = Location("")
                to.latitude = points[nextIndex].latitude
                to.longitude = points[nextIndex].longitude
                // Location.distanceTo returns an approximate distance in meters, so the total is
                // in meters.
                distance += from.distanceTo(to)
            }
            index = nextIndex
        }
        return distance
    }
}
