package co.selrania.android.mobileservices.map.mapview.compitability.markeroptions

import android.graphics.Bitmap
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng

/** Marker options; by default anchored at the icon's bottom centre, as Google's markers are. */
class MSMarkerOptions @JvmOverloads constructor(
    override val position: MSLatLng,
    override val icon: Bitmap? = null,
    override val snippet: String? = null,
    override val anchorU: Float = 0.5f,
    override val anchorV: Float = 1f,
    override val zIndex: Float = 0f
) : IMSMarkerOptions
