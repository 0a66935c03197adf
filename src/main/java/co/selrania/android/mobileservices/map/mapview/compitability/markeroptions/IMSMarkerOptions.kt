/*
 * MSMap copies these into Google's MarkerOptions when addMarker is called, so later changes don't
 * affect a marker already added.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.markeroptions

import android.graphics.Bitmap
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng

/** What a marker shows: an icon (null: the map's own marker) whose anchor point sits at [position]. */
interface IMSMarkerOptions {
    val position: MSLatLng
    val icon: Bitmap?
    val snippet: String?
    /** The anchor as fractions of the icon's width and height, from its top left. */
    val anchorU: Float
    val anchorV: Float
    /**
     * Higher values draw above lower ones.
     */
    val zIndex: Float
}
