/*
 * Holds a bounds-and-padding move that MSMap turns into Google's newLatLngBounds update at each
 * moveCamera or animateCamera; the private constructor leaves the factory as the only way to make
 * one.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.cameraupdate

import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds

/** A camera move that the map makes with moveCamera or animateCamera. */
class MSCameraUpdate private constructor(val bounds: MSLatLngBounds, val padding: Int) {

    companion object {
        /** Shows the whole of [bounds], [padding] pixels inside the map's edges. */
        @JvmStatic
        fun newLatLngBounds(bounds: MSLatLngBounds, padding: Int) = MSCameraUpdate(bounds, padding)
    }
}
