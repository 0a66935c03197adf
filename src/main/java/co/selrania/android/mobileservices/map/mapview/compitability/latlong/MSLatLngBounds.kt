/*
 * Converts to Google's LatLngBounds corner by corner, each corner built anew on every read.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.latlong

import com.google.android.gms.maps.model.LatLngBounds

/** The area between a south-west and a north-east corner. */
data class MSLatLngBounds(val southwest: MSLatLng, val northeast: MSLatLng) {

    val asGms: LatLngBounds
        get() = LatLngBounds(southwest.asGms, northeast.asGms)

    /** Makes the smallest bounds that hold every included point (at least one). */
    class Builder {
        private val points = ArrayList<MSLatLng>()

        fun include(point: MSLatLng) = apply { points += point }

        // Takes the least and greatest latitude and longitude separately: (52, 4) and (51, 5) give
        // south-west (51, 4) and north-east (52, 5). With no points, minOf throws
        // NoSuchElementException.
        fun build() = MSLatLngBounds(
            MSLatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            MSLatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
        )
    }
}
