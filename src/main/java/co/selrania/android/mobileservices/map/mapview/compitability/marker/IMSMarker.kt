/*
 * MSMap backs it with Google's marker, reading the snippet live.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.marker

/** A marker on the map, as addMarker returns it. */
interface IMSMarker {
    val snippet: String?

    fun remove()
}
