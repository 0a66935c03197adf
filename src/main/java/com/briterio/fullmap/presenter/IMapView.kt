/*
 * Implemented by the map screen and called by MapPresenter on the main thread to add overlays,
 * markers, polygons and the heat layer, limit and move the camera, and show or clear the selected
 * POI.
 */
package com.briterio.fullmap.presenter

import co.selrania.android.mobileservices.map.mapview.compitability.groundoverlay.IMSGroundOverlayOptions
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds
import co.selrania.android.mobileservices.map.mapview.compitability.marker.IMSMarker
import co.selrania.android.mobileservices.map.mapview.compitability.markeroptions.IMSMarkerOptions
import com.briterio.base.model.service.LiveFriend
import com.google.android.gms.maps.model.TileOverlayOptions

/** The map screen as the MapPresenter drives it. */
interface IMapView {
    fun addGroundOverlay(overlay: IMSGroundOverlayOptions)
    /**
     * MapPresenter ignores the returned marker, which may be null.
     */
    fun addMarker(marker: IMSMarkerOptions): IMSMarker?
    fun addPolygon(poi: MapPresenter.MapPoi)
    fun addHeatMapTileOverlayOptions(tileOverlayOptions: TileOverlayOptions)
    /** Keeps the camera over [bounds]. */
    fun limitMap(bounds: MSLatLngBounds)
    /**
     * MapPresenter passes addPadding as true and animates only after taps.
     */
    fun focusOn(bounds: MSLatLngBounds, addPadding: Boolean, animated: Boolean)
    /** Shows the card of [poi] and [marker] on its place. */
    fun selectPoi(poi: MapPresenter.MapPoi, marker: IMSMarkerOptions, animated: Boolean)
    fun selectFriend(friend: LiveFriend, animated: Boolean)
    /**
     * Called when a map tap lands inside no POI area.
     */
    fun deselectPoi()
}
