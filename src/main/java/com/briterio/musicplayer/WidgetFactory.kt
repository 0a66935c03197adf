/*
 * Builds the music player's widgets by name. The radio widget is inflated from this module's
 * layout. Every other name is forwarded to the com.briterio.spotify module and yields null when
 * the app lacks that module.
 */
package com.briterio.musicplayer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.briterio.base.CoreApp

/**
 * The music player's widgets: the radio screen's own, the others from the streaming module that
 * the app has (com.briterio.spotify), as Module.getData forwards its data requests.
 */
class WidgetFactory : com.briterio.base.WidgetFactory {

    override fun init(context: Context) {
    }

    override fun build(context: Context, widget: String?, parentView: ViewGroup?, params: Bundle?): View? {
        if (widget == "radiowidget") {
            // attachToRoot is false, so the returned view is not yet a child of parentView.
            return LayoutInflater.from(context).inflate(R.layout.music_radio_widget, parentView, false)
        }
        // Without that module, every widget except the radio one is null.
        if (!CoreApp.from(context).hasModule("com.briterio.spotify")) {
            return null
        }
        val view = CoreApp.from(context).getWidget(context, "com.briterio.spotify", widget, parentView, params)
        // The artist page leaves its music widget to be put in place here
        if (widget == "artistwidget" && view != null) {
            parentView?.addView(view)
        }
        return view
    }
}
