/*
 * Answers only the "content_view" widget, and init does nothing. showMap reads the selected
 * edition through DataProviders and shows a PNG from the external cache directory.
 */
package com.briterio.basicmap

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.briterio.base.R
import com.briterio.base.model.provider.DataProviders
import com.briterio.edition.model.provider.EditionDataProvider
import uk.co.senab.photoview.PhotoView
import java.io.File

class WidgetFactory : com.briterio.base.WidgetFactory {

    override fun init(context: Context) {
    }

    /** "content_view": the edition's static map, put into [parentView], to zoom and pan. */
    override fun build(context: Context, widget: String?, parentView: ViewGroup?, params: Bundle?): View? {
        if (widget != "content_view") return null
        // Inflated unattached but with the parent's layout params, added only when a parent is
        // given, and returned either way.
        val view = LayoutInflater.from(context).inflate(R.layout.basicmap_view_map, parentView, false)
        showMap(view.findViewById(R.id.static_map))
        parentView?.addView(view)
        return view
    }

    companion object {
        /**
         * Shows the static map that the edition's sync stored, on the edition's background
         * colour; an empty view while there is none.
         */
        fun showMap(imageView: PhotoView) {
            val edition = DataProviders.from(imageView.context).get(EditionDataProvider::class.java).edition
            // Example: the route identifier "summer" looks for basic_map_summer.png in the
            // external cache directory.
            val file = File("${imageView.context.externalCacheDir?.path}/basic_map_${edition?.route_identifier}.png")
            // A null, empty or malformed colour makes parseColor throw, and any exception falls
            // back to white.
            imageView.setBackgroundColor(try { Color.parseColor(edition?.static_map_bg_color) } catch (e: Exception) { Color.WHITE })
            // decodeFile returns null for an unreadable file, so that also leaves the view empty.
            imageView.setImageBitmap(if (edition != null && file.exists()) BitmapFactory.decodeFile(file.path) else null)
        }
    }
}
