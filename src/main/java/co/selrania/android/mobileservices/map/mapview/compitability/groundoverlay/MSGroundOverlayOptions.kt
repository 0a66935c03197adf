/*
 * A plain holder whose image and bounds MSMap's addGroundOverlay reads as they are.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.groundoverlay

import android.graphics.Bitmap
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds

class MSGroundOverlayOptions(override val image: Bitmap, override val bounds: MSLatLngBounds) : IMSGroundOverlayOptions
