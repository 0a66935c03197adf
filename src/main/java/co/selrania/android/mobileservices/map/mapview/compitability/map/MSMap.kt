/*
 * Forwards every IMSMap member to one GoogleMap, converting MS types into Google's on the way in
 * and wrapping Google's results on the way out. Points, bounds and camera updates are converted at
 * each call; markers and polygons are wrapped in private classes that read and write straight
 * through to Google's objects. Listener setters wrap the MS listener in Google's and hand null
 * through, which removes Google's listener.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.map

import co.selrania.android.mobileservices.map.mapview.compitability.cameraupdate.MSCameraUpdate
import co.selrania.android.mobileservices.map.mapview.compitability.groundoverlay.IMSGroundOverlayOptions
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds
import co.selrania.android.mobileservices.map.mapview.compitability.marker.IMSMarker
import co.selrania.android.mobileservices.map.mapview.compitability.markeroptions.IMSMarkerOptions
import co.selrania.android.mobileservices.map.mapview.compitability.polygon.IMSPolygon
import co.selrania.android.mobileservices.map.mapview.compitability.polygonoptions.MSPolygonOptions
import co.selrania.android.mobileservices.map.mapview.compitability.uisettings.IMSUiSettings
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions

/** The map on Google's Maps SDK, and the callbacks and map types that every map shares. */
class MSMap(override val gmsMap: GoogleMap) : IMSMap {

    fun interface OnMapReadyCallback {
        fun onMapReady(map: IMSMap)
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: MSLatLng?)
    }

    /** Returns true when it has handled the click. */
    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: IMSMarker?): Boolean
    }

    /** NONE hides the base map, so only what the app adds shows. */
    enum class MapType(val gmsType: Int) {
        MAP_TYPE_NONE(GoogleMap.MAP_TYPE_NONE),
        MAP_TYPE_NORMAL(GoogleMap.MAP_TYPE_NORMAL)
    }

    override val uiSettings: IMSUiSettings = object : IMSUiSettings {
        // Google's UiSettings is fetched once, when this map is built, and used for every later
        // read and write.
        private val settings = gmsMap.uiSettings
        override var isZoomControlsEnabled: Boolean
            get() = settings.isZoomControlsEnabled
            set(value) { settings.isZoomControlsEnabled = value }
        override var isTiltGesturesEnabled: Boolean
            get() = settings.isTiltGesturesEnabled
            set(value) { settings.isTiltGesturesEnabled = value }
        override var isMyLocationButtonEnabled: Boolean
            get() = settings.isMyLocationButtonEnabled
            set(value) { settings.isMyLocationButtonEnabled = value }
        override var isCompassEnabled: Boolean
            get() = settings.isCompassEnabled
            set(value) { settings.isCompassEnabled = value }
    }

    override var isMyLocationEnabled: Boolean
        get() = gmsMap.isMyLocationEnabled
        set(value) { gmsMap.isMyLocationEnabled = value }

    /**
     * Finds the entry whose gmsType equals the map's; first throws NoSuchElementException when the
     * map holds a type the enum lacks, such as one set on gmsMap directly.
     */
    override var mapType: MapType
        get() = MapType.values().first { it.gmsType == gmsMap.mapType }
        set(value) { gmsMap.mapType = value.gmsType }

    /**
     * Google's map hands a point for every click, wrapped in a new MSLatLng, so this map never
     * passes null.
     */
    override fun setOnMapClickListener(listener: OnMapClickListener?) = gmsMap.setOnMapClickListener(
        listener?.let { GoogleMap.OnMapClickListener { latLng -> it.onMapClick(MSLatLng(latLng)) } })

    /**
     * Each click wraps Google's marker in a new GmsMarker, so the listener never gets the same
     * object that addMarker returned.
     */
    override fun setOnMarkerClickListener(listener: OnMarkerClickListener?) = gmsMap.setOnMarkerClickListener(
        listener?.let { GoogleMap.OnMarkerClickListener { marker -> it.onMarkerClick(GmsMarker(marker)) } })

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) = gmsMap.setPadding(left, top, right, bottom)

    override fun setLatLngBoundsForCameraTarget(bounds: MSLatLngBounds?) = gmsMap.setLatLngBoundsForCameraTarget(bounds?.asGms)

    override fun setMinZoomPreference(zoom: Float) = gmsMap.setMinZoomPreference(zoom)

    override fun moveCamera(update: MSCameraUpdate) = gmsMap.moveCamera(asGms(update))

    override fun animateCamera(update: MSCameraUpdate) = gmsMap.animateCamera(asGms(update))

    /**
     * Every camera update becomes Google's newLatLngBounds with padding, a form that needs the map
     * view already laid out, since it fits the bounds to the view's size.
     */
    private fun asGms(update: MSCameraUpdate) = CameraUpdateFactory.newLatLngBounds(update.bounds.asGms, update.padding)

    /**
     * A null icon stays null, giving Google's default marker; a null marker from Google becomes
     * null here.
     */
    override fun addMarker(options: IMSMarkerOptions): IMSMarker? = gmsMap.addMarker(MarkerOptions()
        .position(options.position.asGms)
        .icon(options.icon?.let { BitmapDescriptorFactory.fromBitmap(it) })
        .snippet(options.snippet)
        .anchor(options.anchorU, options.anchorV)
        .zIndex(options.zIndex))?.let { GmsMarker(it) }

    override fun addGroundOverlay(options: IMSGroundOverlayOptions) {
        gmsMap.addGroundOverlay(GroundOverlayOptions()
            .image(BitmapDescriptorFactory.fromBitmap(options.image))
            .positionFromBounds(options.bounds.asGms))
    }

    /**
     * Only the points are passed, so the polygon has Google's default colours and width until the
     * returned wrapper changes them.
     */
    override fun addPolygon(options: MSPolygonOptions): IMSPolygon =
        GmsPolygon(gmsMap.addPolygon(PolygonOptions().addAll(options.points.map { it.asGms })))

    /**
     * Reads the snippet from Google's marker on every access, so later changes there show here.
     */
    private class GmsMarker(private val marker: Marker) : IMSMarker {
        override val snippet: String?
            get() = marker.snippet

        override fun remove() = marker.remove()
    }

    /**
     * Each property goes straight to Google's polygon; the wrapper keeps no copy.
     */
    private class GmsPolygon(private val polygon: Polygon) : IMSPolygon {
        override var fillColor: Int
            get() = polygon.fillColor
            set(value) { polygon.fillColor = value }
        override var strokeColor: Int
            get() = polygon.strokeColor
            set(value) { polygon.strokeColor = value }
        override var strokeWidth: Float
            get() = polygon.strokeWidth
            set(value) { polygon.strokeWidth = value }
        override var zIndex: Float
            get() = polygon.zIndex
            set(value) { polygon.zIndex = value }
    }
}
