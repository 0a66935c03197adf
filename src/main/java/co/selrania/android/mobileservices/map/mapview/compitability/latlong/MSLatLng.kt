/*
 * Converts both ways with Google's LatLng; asGms builds a new LatLng from the two degrees on every
 * read.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.latlong

import com.google.android.gms.maps.model.LatLng

/** A point on the map in degrees. */
data class MSLatLng(val latitude: Double, val longitude: Double) {

    constructor(latLng: LatLng) : this(latLng.latitude, latLng.longitude)

    val asGms: LatLng
        get() = LatLng(latitude, longitude)
}
