/*
 * MSMap backs each property with the same property of Google's polygon, read and written live.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.polygon

/** A polygon on the map, as addPolygon returns it. Colours are ARGB, the stroke width in pixels. */
interface IMSPolygon {
    var fillColor: Int
    var strokeColor: Int
    var strokeWidth: Float
    var zIndex: Float
}
