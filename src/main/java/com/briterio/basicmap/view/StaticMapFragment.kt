/*
 * Shows the edition's static map in a zoomable PhotoView and draws it again whenever the edition
 * data provider broadcasts a new map. onViewCreated sets the toolbar title from the "nav_title"
 * argument and draws the map once. onStart subscribes the receiver and, when ALLOW_ROTATION is
 * true, saves the activity's requested orientation and unlocks rotation for the user. onStop
 * undoes both steps under the same condition, so the two calls must stay paired.
 */
package com.briterio.basicmap.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import co.selrania.android.ui.widget.NoveTextView
import com.briterio.base.R
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.basicmap.WidgetFactory
import com.briterio.edition.model.provider.EditionDataProvider
import uk.co.senab.photoview.PhotoView

/**
 * The edition's static map image, to zoom and pan; refreshed when the edition's sync stores a new
 * one. The screen may rotate only when its arguments allow it.
 */
class StaticMapFragment : CoreFragment(R.layout.basicmap_fragment_staticmap) {

    /**
     * Holds the activity's orientation between onStart and onStop; it is only written when
     * rotation is allowed.
     */
    private var cachedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    private val mapReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // view?.let skips the redraw when a broadcast arrives while the fragment has no view.
            view?.let { WidgetFactory.showMap(it.findViewById<PhotoView>(R.id.static_map)) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.getString("nav_title")?.let { view.findViewById<NoveTextView>(R.id.txt_toolbar_title).text = it }
        WidgetFactory.showMap(view.findViewById(R.id.static_map))
    }

    override fun onStart() {
        super.onStart()
        DataProviders.from(this).get(EditionDataProvider::class.java).subscribeOnMap(mapReceiver)
        // A missing arguments bundle or a missing flag counts as false, so the activity's
        // orientation is left alone.
        if (arguments?.getBoolean(ALLOW_ROTATION, false) == true) {
            activity?.let {
                cachedOrientation = it.requestedOrientation
                it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
        }
    }

    override fun onStop() {
        super.onStop()
        DataProviders.from(this).get(EditionDataProvider::class.java).unsubscribeOnMap(mapReceiver)
        if (arguments?.getBoolean(ALLOW_ROTATION, false) == true) {
            activity?.requestedOrientation = cachedOrientation
        }
    }

    companion object {
        const val ALLOW_ROTATION = "StaticMapFragment.allow_rotation"
    }
}
