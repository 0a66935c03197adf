/*
 * Read-write switches that turn the map's built-in buttons and gestures on or off, one Boolean
 * property each.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.uisettings

/** The map's own controls and gestures. */
interface IMSUiSettings {
    var isZoomControlsEnabled: Boolean
    var isTiltGesturesEnabled: Boolean
    var isMyLocationButtonEnabled: Boolean
    var isCompassEnabled: Boolean
}
