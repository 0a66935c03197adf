/*
 * The contract MSMapView forwards its calls to: each map provider supplies one implementation,
 * which owns a view and drives its lifecycle.
 */
package co.selrania.android.mobileservices.map.mapview.viewhelper

import android.os.Bundle
import android.view.View
import co.selrania.android.mobileservices.map.mapview.compitability.map.MSMap

/** Makes and drives the view that draws the map inside an MSMapView. */
interface IMSMapViewHelper {
    /**
     * MSMapView adds this view once, sized to fill its whole area.
     */
    val view: View

    fun onCreate(savedInstanceState: Bundle?)

    /** Hands the map to [callback] on the main thread once it is ready. */
    fun getMapAsync(callback: MSMap.OnMapReadyCallback)

    fun onStart()

    fun onStop()

    fun onDestroy()
}
