// Stand-in for Google's map renderer (the map that Google Play services draw inside the Maps
// SDK's MapView), which can't run here: MSMapViewHelper takes it where the Maps SDK does not
// initialize, as under Robolectric. It keeps what the app gives the map and draws it in plain
// shapes: ground overlays as their images in their bounds, polygons, tile overlays (the heat map,
// which the app adds to gmsMap) as their provider's tiles, and markers as their icons (a red dot
// without one), in a linear projection of the camera's bounds into the view less the padding. A tap
// on a marker goes to the marker click listener, any other tap to the map click listener. No base
// map, gestures, zoom levels or location layer; gmsMap takes tile overlays and nothing else.
package co.selrania.android.mobileservices.map.mapview.standin

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import co.selrania.android.mobileservices.map.mapview.compitability.cameraupdate.MSCameraUpdate
import co.selrania.android.mobileservices.map.mapview.compitability.groundoverlay.IMSGroundOverlayOptions
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLng
import co.selrania.android.mobileservices.map.mapview.compitability.latlong.MSLatLngBounds
import co.selrania.android.mobileservices.map.mapview.compitability.map.IMSMap
import co.selrania.android.mobileservices.map.mapview.compitability.map.MSMap
import co.selrania.android.mobileservices.map.mapview.compitability.marker.IMSMarker
import co.selrania.android.mobileservices.map.mapview.compitability.markeroptions.IMSMarkerOptions
import co.selrania.android.mobileservices.map.mapview.compitability.polygon.IMSPolygon
import co.selrania.android.mobileservices.map.mapview.compitability.polygonoptions.MSPolygonOptions
import co.selrania.android.mobileservices.map.mapview.compitability.uisettings.IMSUiSettings
import co.selrania.android.mobileservices.map.mapview.viewhelper.IMSMapViewHelper
import com.google.android.gms.internal.maps.zzag
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import java.lang.reflect.Proxy
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan
import kotlin.properties.Delegates

class StandInMapViewHelper(context: Context) : IMSMapViewHelper {

    override val view = StandInMapView(context)

    /**
     * These lifecycle calls do nothing here, unlike MapView. MapView has to be handed its
     * lifecycle calls before its map shows and keeps running.
     */
    override fun onCreate(savedInstanceState: Bundle?) {}

    override fun getMapAsync(callback: MSMap.OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(view.map) }
    }

    override fun onStart() {}

    override fun onStop() {}

    override fun onDestroy() {}
}

class StandInMap(private val view: View) : IMSMap {
    internal val groundOverlays = ArrayList<IMSGroundOverlayOptions>()
    internal val polygons = ArrayList<StandInPolygon>()
    internal val markers = ArrayList<StandInMarker>()
    internal val tileOverlays = ArrayList<TileOverlayOptions>()
    internal val padding = Rect()
    internal var camera: MSCameraUpdate? = null
    /** Shown until the camera first moves. */
    internal var cameraTargetBounds: MSLatLngBounds? = null
    internal var mapClickListener: MSMap.OnMapClickListener? = null
    internal var markerClickListener: MSMap.OnMarkerClickListener? = null

    /**
     * Google's map over the stand-in of the delegate that Play services would give it: it keeps the
     * tile overlays added to it, and their remove() (zzi on the overlay's delegate in this Maps SDK,
     * 18.0.x). Any other call throws.
     */
    override val gmsMap = GoogleMap(standIn(IGoogleMapDelegate::class.java) { call, args ->
        if (call != "addTileOverlay") throw UnsupportedOperationException(call)
        val options = args[0] as TileOverlayOptions
        tileOverlays += options
        view.invalidate()
        standIn(zzag::class.java) { overlayCall, _ ->
            if (overlayCall != "zzi") throw UnsupportedOperationException(overlayCall)
            tileOverlays.remove(options)
            view.invalidate()
        }
    })
    /**
     * These settings are only kept. Whatever they say, no zoom controls, compass or location
     * button are drawn, unlike on Google's map.
     */
    override val uiSettings: IMSUiSettings = object : IMSUiSettings {
        override var isZoomControlsEnabled = false
        override var isTiltGesturesEnabled = true
        override var isMyLocationButtonEnabled = true
        override var isCompassEnabled = true
    }
    /**
     * This is only kept. Google's map would draw the location layer, and throws SecurityException
     * when the app lacks location permission.
     */
    override var isMyLocationEnabled = false
    /**
     * Only MAP_TYPE_NONE changes anything, and only the background colour. Google's map switches
     * to satellite, terrain or hybrid imagery.
     */
    override var mapType: MSMap.MapType by redrawn(MSMap.MapType.MAP_TYPE_NORMAL)

    override fun setOnMapClickListener(listener: MSMap.OnMapClickListener?) {
        mapClickListener = listener
    }

    override fun setOnMarkerClickListener(listener: MSMap.OnMarkerClickListener?) {
        markerClickListener = listener
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding.set(left, top, right, bottom)
        view.invalidate()
    }

    /**
     * The camera is not held inside these bounds. Google's map keeps the camera target within them
     * on every later move.
     */
    override fun setLatLngBoundsForCameraTarget(bounds: MSLatLngBounds?) {
        cameraTargetBounds = bounds
        view.invalidate()
    }

    /**
     * The preference is ignored, so nothing stops the camera zooming out. Google's map clamps the
     * zoom to it.
     */
    override fun setMinZoomPreference(zoom: Float) {}

    override fun moveCamera(update: MSCameraUpdate) {
        camera = update
        view.invalidate()
    }

    /**
     * The camera jumps at once, as moveCamera does. Google's map animates the move.
     */
    override fun animateCamera(update: MSCameraUpdate) = moveCamera(update)

    override fun addMarker(options: IMSMarkerOptions): IMSMarker =
        StandInMarker(options).also { markers += it; view.invalidate() }

    override fun addGroundOverlay(options: IMSGroundOverlayOptions) {
        groundOverlays += options
        view.invalidate()
    }

    override fun addPolygon(options: MSPolygonOptions): IMSPolygon =
        StandInPolygon(ArrayList(options.points)).also { polygons += it; view.invalidate() }

    inner class StandInMarker(val options: IMSMarkerOptions) : IMSMarker {
        override val snippet: String?
            get() = options.snippet

        override fun remove() {
            markers.remove(this)
            view.invalidate()
        }
    }

    /** Google's polygon defaults: no fill, a black 10px stroke. */
    inner class StandInPolygon(val points: List<MSLatLng>) : IMSPolygon {
        override var fillColor: Int by redrawn(Color.TRANSPARENT)
        override var strokeColor: Int by redrawn(Color.BLACK)
        override var strokeWidth: Float by redrawn(10f)
        override var zIndex: Float by redrawn(0f)
    }

    private fun <T> redrawn(initial: T) = Delegates.observable(initial) { _, _, _ -> view.invalidate() }

    /** An object of the interface whose calls, but those of Object, the answer takes by name. */
    private fun <T> standIn(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> type.name
                else -> answer(method.name, args ?: emptyArray())
            }
        })
}

class StandInMapView(context: Context) : View(context) {
    val map = StandInMap(this)
    private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    private val dotRadius = 6 * resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(if (map.mapType == MSMap.MapType.MAP_TYPE_NONE) EMPTY_COLOR else LAND_COLOR)
        val projection = Projection()
        // Overlays and polygons in the order of their z-index (a ground overlay's is 0), markers on top.
        (map.groundOverlays.map { 0f to it } + map.polygons.map { it.zIndex to it } + map.tileOverlays.map { it.zIndex to it })
            .sortedBy { it.first }.forEach { (_, shape) ->
            when (shape) {
                is IMSGroundOverlayOptions -> {
                    val sw = projection.toScreen(shape.bounds.southwest)
                    val ne = projection.toScreen(shape.bounds.northeast)
                    canvas.drawBitmap(shape.image, null, RectF(sw.x, ne.y, ne.x, sw.y), bitmapPaint)
                }
                is StandInMap.StandInPolygon -> drawPolygon(canvas, shape, projection)
                is TileOverlayOptions -> drawTiles(canvas, shape, projection)
            }
        }
        map.markers.sortedBy { it.options.zIndex }.forEach { marker ->
            val icon = marker.options.icon
            if (icon != null) {
                canvas.drawBitmap(icon, null, markerRect(marker, projection), bitmapPaint)
            } else {
                shapePaint.style = Paint.Style.FILL
                shapePaint.color = DOT_COLOR
                canvas.drawOval(markerRect(marker, projection), shapePaint)
            }
        }
    }

    private fun drawPolygon(canvas: Canvas, polygon: StandInMap.StandInPolygon, projection: Projection) {
        path.reset()
        polygon.points.map { projection.toScreen(it) }.forEachIndexed { i, point ->
            if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        path.close()
        shapePaint.style = Paint.Style.FILL
        shapePaint.color = polygon.fillColor
        canvas.drawPath(path, shapePaint)
        if (polygon.strokeWidth > 0) {
            shapePaint.style = Paint.Style.STROKE
            shapePaint.color = polygon.strokeColor
            shapePaint.strokeWidth = polygon.strokeWidth
            canvas.drawPath(path, shapePaint)
        }
    }

    /**
     * The provider's tiles of the Web Mercator grid that the view shows, at the zoom whose tiles come
     * nearest their size in pixels.
     */
    private fun drawTiles(canvas: Canvas, overlay: TileOverlayOptions, projection: Projection) {
        val provider = overlay.tileProvider ?: return
        if (!overlay.isVisible) return
        val pixelsPerDegree = projection.toScreen(MSLatLng(0.0, 1.0)).x - projection.toScreen(MSLatLng(0.0, 0.0)).x
        val zoom = log2(360 * pixelsPerDegree / TILE_SIZE).roundToInt().coerceIn(0, MAX_ZOOM)
        val tiles = 1 shl zoom
        fun x(longitude: Double) = floor((longitude + 180) / 360 * tiles).toInt().coerceIn(0, tiles - 1)
        fun y(latitude: Double) = floor((1 - asinh(tan(Math.toRadians(latitude))) / PI) / 2 * tiles).toInt().coerceIn(0, tiles - 1)
        fun corner(x: Int, y: Int) = projection.toScreen(MSLatLng(Math.toDegrees(atan(sinh(PI * (1 - 2.0 * y / tiles)))), x * 360.0 / tiles - 180))
        val northwest = projection.fromScreen(0f, 0f)
        val southeast = projection.fromScreen(width.toFloat(), height.toFloat())
        bitmapPaint.alpha = ((1 - overlay.transparency) * 255).roundToInt()
        for (x in x(northwest.longitude)..x(southeast.longitude)) {
            for (y in y(northwest.latitude)..y(southeast.latitude)) {
                val tile = provider.getTile(x, y, zoom)?.takeIf { it !== TileProvider.NO_TILE } ?: continue
                val data = tile.data ?: continue
                val image = BitmapFactory.decodeByteArray(data, 0, data.size) ?: continue
                val topLeft = corner(x, y)
                val bottomRight = corner(x + 1, y + 1)
                canvas.drawBitmap(image, null, RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y), bitmapPaint)
            }
        }
        bitmapPaint.alpha = 255
    }

    /** The icon placed by its anchor, or the dot centred on the marker's position. */
    private fun markerRect(marker: StandInMap.StandInMarker, projection: Projection): RectF {
        val point = projection.toScreen(marker.options.position)
        val icon = marker.options.icon ?: return RectF(point.x - dotRadius, point.y - dotRadius, point.x + dotRadius, point.y + dotRadius)
        val left = point.x - marker.options.anchorU * icon.width
        val top = point.y - marker.options.anchorV * icon.height
        return RectF(left, top, left + icon.width, top + icon.height)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> if (abs(event.x - downX) <= touchSlop && abs(event.y - downY) <= touchSlop) {
                tap(event.x, event.y)
            }
        }
        return true
    }

    /** The topmost marker under the tap gets it, else the map. */
    private fun tap(x: Float, y: Float) {
        val projection = Projection()
        val marker = map.markers.sortedBy { it.options.zIndex }.lastOrNull { markerRect(it, projection).contains(x, y) }
        if (marker != null) {
            // The listener's result is ignored. When the listener returns false, Google's map
            // centres on the marker and opens its info window. Here nothing happens either way.
            map.markerClickListener?.onMarkerClick(marker)
        } else {
            map.mapClickListener?.onMapClick(projection.fromScreen(x, y))
        }
    }

    /**
     * Fits the camera's bounds (before the first camera move the camera target's bounds, or the
     * world) whole and centred into the view less the map's and the camera's padding, north up,
     * with a degree of longitude shortened by the cosine of the latitude.
     */
    private inner class Projection {
        private val bounds = map.camera?.bounds ?: map.cameraTargetBounds ?: WORLD
        private val inset = map.camera?.padding ?: 0
        private val left = map.padding.left + inset
        private val top = map.padding.top + inset
        private val right = width - map.padding.right - inset
        private val bottom = height - map.padding.bottom - inset
        private val centerLat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2
        private val centerLng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2
        private val lngFactor = cos(Math.toRadians(centerLat))
        private val scale = min(
            (right - left) / max((bounds.northeast.longitude - bounds.southwest.longitude) * lngFactor, MIN_SPAN),
            (bottom - top) / max(bounds.northeast.latitude - bounds.southwest.latitude, MIN_SPAN)
        )
        private val centerX = (left + right) / 2.0
        private val centerY = (top + bottom) / 2.0

        /**
         * Latitude maps linearly here, unlike Google's Web Mercator map. So each tile from
         * drawTiles is placed by its Mercator corners and its image is stretched evenly between
         * them.
         */
        fun toScreen(point: MSLatLng) = PointF(
            (centerX + (point.longitude - centerLng) * lngFactor * scale).toFloat(),
            (centerY - (point.latitude - centerLat) * scale).toFloat()
        )

        fun fromScreen(x: Float, y: Float) =
            MSLatLng(centerLat - (y - centerY) / scale, centerLng + (x - centerX) / (lngFactor * scale))
    }

    private companion object {
        val WORLD = MSLatLngBounds(MSLatLng(-85.0, -180.0), MSLatLng(85.0, 180.0))
        /** About the span of degrees that Google's map shows at its closest zoom. */
        const val MIN_SPAN = 1e-4
        const val TILE_SIZE = 256
        const val MAX_ZOOM = 21
        const val EMPTY_COLOR = 0xFFEBEBEB.toInt()
        const val LAND_COLOR = 0xFFE3EDD5.toInt()
        const val DOT_COLOR = 0xFFE53935.toInt()
    }
}
