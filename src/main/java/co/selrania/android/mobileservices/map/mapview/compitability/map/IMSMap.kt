/*
 * Lets map code work with the MS types only; MSMap fulfils it by forwarding every member to a
 * GoogleMap, converting types each way. In MSMap, passing null to a listener setter clears the
 * listener.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.map

import co.selrania.android.mobileservices.map.mapview.compitability.cameraupdate.MSCameraUpdate
import co.selrania.android.mobileservices.map.mapview.compitability.groundoverlay.IMSGroundOverlayOptions
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds
import co.selrania.android.mobileservices.map.mapview.compitability.marker.IMSMarker
import co.selrania.android.mobileservices.map.mapview.compitability.markeroptions.IMSMarkerOptions
import co.selrania.android.mobileservices.map.mapview.compitability.polygon.IMSPolygon
import co.selrania.android.mobileservices.map.mapview.compitability.polygonoptions.MSPolygonOptions
import co.selrania.android.mobileservices.map.mapview.compitability.uisettings.IMSUiSettings
import com.google.android.gms.maps.GoogleMap

/** The map that MSMapView hands to its OnMapReadyCallback. */
interface IMSMap {
    /** Google's map beneath this one; where Google's map can't run, the stand-in's, which takes tile overlays only. */
    val gmsMap: GoogleMap?
    val uiSettings: IMSUiSettings
    /** Shows the device's location; needs a location permission. */
    var isMyLocationEnabled: Boolean
    /**
     * In MSMap, read by matching Google's map type against the enum's entries.
     */
    var mapType: MSMap.MapType

    fun setOnMapClickListener(listener: MSMap.OnMapClickListener?)
    fun setOnMarkerClickListener(listener: MSMap.OnMarkerClickListener?)
    /** Keeps the map's controls and camera clear of these edges, in pixels. */
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int)
    /**
     * Null lifts the limit on where the camera's centre may go.
     */
    fun setLatLngBoundsForCameraTarget(bounds: MSLatLngBounds?)
    fun setMinZoomPreference(zoom: Float)
    /**
     * Both take bounds updates; moveCamera jumps, animateCamera moves smoothly.
     */
    fun moveCamera(update: MSCameraUpdate)
    fun animateCamera(update: MSCameraUpdate)
    /**
     * Null when the underlying map gives back no marker.
     */
    fun addMarker(options: IMSMarkerOptions): IMSMarker?
    fun addGroundOverlay(options: IMSGroundOverlayOptions)
    fun addPolygon(options: MSPolygonOptions): IMSPolygon
}
