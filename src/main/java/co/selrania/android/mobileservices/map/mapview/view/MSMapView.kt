/*
 * Hosts the map inside a FrameLayout. The first call that needs the map asks MSMapServices for a
 * helper and adds the helper's view to fill this layout. Every later lifecycle call and
 * getMapAsync goes to that same helper. The owner calls onCreateViewRoot or onCreate first, then
 * onStart and onStop, and onDestroy last.
 */
package co.selrania.android.mobileservices.map.mapview.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import co.selrania.android.mobileservices.map.MSMapServices
import co.selrania.android.mobileservices.map.mapview.compitability.map.MSMap
import co.selrania.android.mobileservices.map.mapview.viewhelper.IMSMapViewHelper

/**
 * The map view of the layouts. It holds the view that draws the map, made by the helper that
 * MSMapServices picks, and passes the owner's lifecycle calls on to it.
 */
class MSMapView @JvmOverloads constructor(
    context: Context, private val attrs: AttributeSet? = null, private val defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class MSMapViewMode { DEFAULT_MODE }

    /**
     * Null until root() first runs, and set only once, so the map's view is added a single time.
     */
    private var helper: IMSMapViewHelper? = null

    /**
     * Puts the map's own view into this one; [onCreate] does it when this was not called. The
     * saved state is read by [onCreate].
     */
    fun onCreateViewRoot(savedInstanceState: Bundle?) {
        root()
    }

    /**
     * attrs and defStyleAttr are kept as properties so that this lazily built helper still gets
     * the layout's XML attributes.
     */
    private fun root(): IMSMapViewHelper = helper
        ?: MSMapServices.getMapViewHelper(context, attrs, defStyleAttr).also {
            helper = it
            addView(it.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

    fun onCreate(savedInstanceState: Bundle?) = root().onCreate(savedInstanceState)

    fun getMapAsync(callback: MSMap.OnMapReadyCallback) = root().getMapAsync(callback)

    fun onStart() = root().onStart()

    fun onStop() = root().onStop()

    /** Releases the map's view and what draws it; the owner calls it when its view goes. */
    fun onDestroy() {
        // Uses helper rather than root(), so a view that never made its map does not build one
        // just to destroy it.
        helper?.onDestroy()
    }
}
