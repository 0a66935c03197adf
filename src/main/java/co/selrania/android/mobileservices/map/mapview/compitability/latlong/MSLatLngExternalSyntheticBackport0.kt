/*
 * Declares an empty class with no members in this package.
 */
package co.selrania.android.mobileservices.map.mapview.compitability.latlong

class MSLatLngExternalSyntheticBackport0 {
}
