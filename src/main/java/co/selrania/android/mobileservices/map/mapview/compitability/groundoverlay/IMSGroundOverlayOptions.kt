/*
 * MSMap turns the image into a bitmap descriptor and positions it from the bounds' corners when
 * the overlay is added.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.groundoverlay

import android.graphics.Bitmap
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds

/** An image laid on the map so that it fills [bounds]. */
interface IMSGroundOverlayOptions {
    val image: Bitmap
    val bounds: MSLatLngBounds
}
