/*
 * attachView must come before onMapReady. onMapReady builds the map in one pass: it reads POIs and
 * categories, then map options, draws the POIs, then selects one or frames the camera. It then
 * starts a background thread for the option overlays and the heat map. onMapClick and
 * onMarkerClick search the mapPois list that onMapReady fills. Background results reach the view
 * through a main-looper handler, and the view is read again only when the posted code runs, so a
 * view cleared by then receives nothing.
 */
package com.briterio.fullmap.presenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import co.selrania.android.mobileservices.map.mapview.compitability.groundoverlay.MSGroundOverlayOptions
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds
import co.selrania.android.mobileservices.map.mapview.compitability.markeroptions.MSMarkerOptions
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService
import com.briterio.base.CoreApp
import com.briterio.base.model.api.Api
import com.briterio.base.model.provider.DataProviders
import com.briterio.fullmap.model.manager.HeatMapManager
import com.briterio.fullmap.model.pojo.MapOptions
import com.briterio.fullmap.model.provider.MapOptionsProvider
import com.briterio.pois.model.database.entity.Category
import com.briterio.pois.model.database.entity.Poi
import com.briterio.pois.model.provider.PoiDataProvider
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.google.maps.android.heatmaps.WeightedLatLng
import okhttp3.Request

/**
 * Puts the edition's map on the map screen: the map options' area and ground overlays, the POIs
 * (areas as polygons, places as markers keyed by the POI id), the heat map, and the selected POI.
 * Images and the heat map are fetched on a background thread; the view is called on the main one.
 */
class MapPresenter(context: Context) {

    /**
     * The application context is kept so that background work holds no activity.
     */
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null until attachView; while it is null, methods return early or skip their view calls.
     */
    private var view: IMapView? = null
    /**
     * Empty until onMapReady, so taps and marker clicks before then find nothing.
     */
    private var mapPois: List<MapPoi> = emptyList()

    /** The POI to select when the map is ready, -1 for none. */
    var poiId: Int = -1
    /** The friend to focus on, by name. */
    var friendName: String? = null

    fun attachView(view: IMapView?) {
        this.view = view
    }

    fun onMapReady(showPoi: Boolean) {
        // Without a view nothing is built and mapPois keeps its previous value.
        val view = view ?: return
        val pois = DataProviders.from(context).get(PoiDataProvider::class.java)
        // Categories are indexed by id; a POI whose category_id has no match gets a null category
        // and therefore grey colours.
        val categories = pois.getAllCategories().filterNotNull().associateBy { it.id }
        mapPois = pois.getPoisForMap().map { MapPoi(it, categories[it.category_id]) }

        val mapOptions = DataProviders.from(context).get(MapOptionsProvider::class.java).mapOptions
        // Null when there are no options, no bounds, or a missing corner; the camera is then left
        // unlimited.
        val area = mapOptions?.bounds?.let { bounds(it) }
        if (area != null) view.limitMap(area)

        for (poi in mapPois) {
            // A POI without coordinates is not drawn at all, not even as a marker.
            val coordinates = poi.getCoordinates() ?: continue
            // Three or more corners make an area; fewer corners mean a point or line, which gets
            // only a marker.
            if (coordinates.size >= 3) view.addPolygon(poi)
            val icon = markerIcon(poi.poi)
            // An area gets a marker only when a cached marker icon exists; a point always gets
            // one, even without an icon.
            if (icon != null || coordinates.size < 3) {
                // onMarkerClick compares the tapped snippet with this id string.
                view.addMarker(MSMarkerOptions(poi.center(), icon, poi.poi.id.toString()))
            }
            // A cached overlay image, when present on disk, is stretched over the POI's bounds; it
            // is decoded on the main thread.
            poi.poi.getCacheFile(context, "overlay")?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }?.let {
                view.addGroundOverlay(MSGroundOverlayOptions(it, poi.bounds()))
            }
        }

        // If showPoi is false, or poiId (-1 by default) matches no POI, the camera frames the map
        // instead.
        val selected = if (showPoi) mapPois.firstOrNull { it.poi.id == poiId } else null
        // Otherwise the camera frames the options' area, or else all POI corners; with neither, it
        // stays where it is.
        if (selected != null) {
            select(selected, false)
        } else {
            (area ?: allBounds())?.let { view.focusOn(it, true, false) }
        }

        val hasHeatmap = CoreApp.from(context).hasHeatmap()
        // Ground overlays are downloaded one after another, then the heat map loads; nothing joins
        // or cancels this thread.
        Thread {
            mapOptions?.ground_overlays?.forEach { overlay ->
                val image = overlay.image?.getUrl(-1)?.let { download(it) } ?: return@forEach
                // An overlay with no image URL, a failed download or incomplete bounds is skipped
                // on its own; the rest still load.
                val bounds = overlay.bounds?.let { bounds(it) } ?: return@forEach
                // The posted code reads this.view on the main thread, so a view detached in the
                // meantime gets nothing.
                handler.post { this.view?.addGroundOverlay(MSGroundOverlayOptions(image, bounds)) }
            }
            if (hasHeatmap) loadHeatMap()
        }.start()
    }

    private fun loadHeatMap() {
        // Results and errors both arrive through the subscription; errors are only logged.
        DataProviders.from(context).get(HeatMapManager::class.java).getHeatMap().subscribe({ heatMap ->
            val points = heatMap?.points?.map { WeightedLatLng(LatLng(it.lat, it.lng), it.weight) }
            // A missing or empty point list adds no layer, because HeatmapTileProvider.Builder
            // rejects empty data.
            if (!points.isNullOrEmpty()) {
                val options = TileOverlayOptions().tileProvider(HeatmapTileProvider.Builder().weightedData(points).build())
                // Built on the calling thread; only the view call is posted to the main thread.
                handler.post { view?.addHeatMapTileOverlayOptions(options) }
            }
        }, { error -> ServiceProvider.get(LoggingService::class.java).log(this, error) })
    }

    /** Friend locations come from the friend finder module, which shares them; this build has none to poll. */
    fun startShowingFriendLocations() {}

    fun stopShowingFriendLocations() {}

    /** A tap on a POI's area selects it; elsewhere it clears the selection. */
    fun onMapClick(latLng: LatLng) {
        // Only areas with three or more corners count. Where areas overlap, the one whose category
        // has the highest zIndex wins, and a null category counts as 0. Example: areas with zIndex
        // 2 and 1 under the tap select the first.
        val poi = mapPois.filter { (it.getCoordinates()?.size ?: 0) >= 3 && it.contains(latLng) }
            .maxByOrNull { it.category?.zIndex ?: 0f }
        // A tap outside every area deselects, even when it lands near a marker-only POI.
        if (poi != null) select(poi, true) else view?.deselectPoi()
    }

    fun onMarkerClick(snippet: String) {
        // A snippet that matches no POI id is ignored.
        mapPois.firstOrNull { it.poi.id.toString() == snippet }?.let { select(it, true) }
    }

    private fun select(poi: MapPoi, animated: Boolean) {
        val view = view ?: return
        // The selection marker is rebuilt with zIndex 1; its icon is null when no marker icon is
        // cached.
        view.selectPoi(poi, MSMarkerOptions(poi.center(), markerIcon(poi.poi), poi.poi.id.toString(), zIndex = 1f), animated)
        // The camera then frames the POI's bounds, with padding.
        view.focusOn(poi.bounds(), true, animated)
    }

    /**
     * Null when the POI has no cache file or the file is not on disk; decodeFile also returns null
     * for an unreadable image.
     */
    private fun markerIcon(poi: Poi): Bitmap? =
        poi.getCacheFile(context, "marker")?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }

    /**
     * Blocking fetch with the API's OkHttp client, called only from the background thread. A
     * failed status, a missing body or undecodable bytes give null, and exceptions are logged and
     * also give null.
     */
    private fun download(url: String): Bitmap? = try {
        // use closes the response after the body has been decoded.
        Api.getOkHttpClient(context).newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) response.body()?.byteStream()?.let { BitmapFactory.decodeStream(it) } else null
        }
    } catch (e: Exception) {
        ServiceProvider.get(LoggingService::class.java).log(this, e)
        null
    }

    /**
     * Returns null when either corner is missing, so the caller skips these bounds.
     */
    private fun bounds(bounds: MapOptions.Bounds): MSLatLngBounds? {
        val sw = bounds.south_west ?: return null
        val ne = bounds.north_east ?: return null
        return MSLatLngBounds(MSLatLng(sw.lat, sw.lng), MSLatLng(ne.lat, ne.lng))
    }

    private fun allBounds(): MSLatLngBounds? {
        // Every corner of every POI, points and areas alike; empty when no POI has coordinates.
        val points = mapPois.flatMap { it.getCoordinates() ?: emptyList() }
        if (points.isEmpty()) return null
        // The builder grows a box around each point; a single point gives a box of that one point.
        return MSLatLngBounds.Builder().apply { points.forEach { include(it) } }.build()
    }

    /** A POI on the map, in the colours of its category. */
    class MapPoi(val poi: Poi, val category: Category?) {

        /**
         * Null when the POI has no coordinate list; the list is rebuilt on every call.
         */
        fun getCoordinates(): List<MSLatLng>? = poi.coordinatesList?.map { MSLatLng(it) }

        /** The category's colour, see-through so that the ground overlay shows beneath. */
        fun getColor(): Int = (parse(category?.color) and 0xFFFFFF) or (FILL_ALPHA shl 24)

        /**
         * Used as parsed, alpha included; grey when the colour is missing or invalid.
         */
        fun getStrokeColor(): Int = parse(category?.strokeColor)

        /**
         * The box spanning all corners, rebuilt on every call.
         */
        fun bounds(): MSLatLngBounds =
            MSLatLngBounds.Builder().apply { getCoordinates()?.forEach { include(it) } }.build()

        /**
         * Midpoint of the box, not the polygon's centroid. Example: latitudes 10 to 20 and
         * longitudes 30 to 50 give 15, 40.
         */
        fun center(): MSLatLng = bounds().let {
            MSLatLng((it.southwest.latitude + it.northeast.latitude) / 2, (it.southwest.longitude + it.northeast.longitude) / 2)
        }

        /** Whether [point] lies inside the POI's area (even-odd rule). */
        fun contains(point: LatLng): Boolean {
            // A POI without coordinates contains no point.
            val corners = getCoordinates() ?: return false
            var inside = false
            // j trails i by one and starts at the last corner, so the first edge joins the last
            // corner to the first and the shape is closed.
            var j = corners.size - 1
            for (i in corners.indices) {
                val a = corners[i]
                val b = corners[j]
                // An edge counts when it straddles the point's latitude and crosses that latitude
                // east of the point; an odd count means inside. The straddle test also rules out a
                // zero divisor. Example: square with corners at 0 and 2 and point 1,1: only the
                // edges at longitude 0 and 2 straddle, and only the one at 2 lies east, so one
                // crossing means inside.
                if ((a.latitude > point.latitude) != (b.latitude > point.latitude) &&
                    point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                    inside = !inside
                }
                j = i
            }
            return inside
        }

        /**
         * A missing, empty or unparseable colour becomes grey; Color.parseColor throws
         * IllegalArgumentException on text it cannot read.
         */
        private fun parse(color: String?): Int = try {
            if (color.isNullOrEmpty()) Color.GRAY else Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            Color.GRAY
        }

        private companion object {
            /**
             * Fill alpha of 153 out of 255, applied after the parsed alpha is masked off. Example:
             * #FF0000 keeps 0xFF0000 and becomes 0x99FF0000.
             */
            const val FILL_ALPHA = 0x99
        }
    }
}
