/*
 * Collects corners in the order given, through create and chained addAll calls; MSMap converts
 * them to Google points when addPolygon is called.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.polygonoptions

import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng

/** The corners of a polygon; its colours are set on the polygon that addPolygon returns. */
class MSPolygonOptions private constructor() {
    val points = ArrayList<MSLatLng>()

    fun addAll(vararg points: MSLatLng) = apply { this.points.addAll(points) }

    companion object {
        @JvmStatic
        fun create() = MSPolygonOptions()
    }
}
