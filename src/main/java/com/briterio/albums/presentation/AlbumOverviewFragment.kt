/*
 * Lists the edition's albums from AlbumDataProvider, narrowed by the filter and mode arguments,
 * and rebuilds the list whenever the provider broadcasts an update while the fragment is started.
 * Tapping an album hands an albums/<id> uri to the app to open. The shared applyInsets places the
 * toolbar below the status bar and pads the list above the navigation bar.
 */
package com.briterio.albums.presentation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.briterio.R
import com.briterio.albums.model.provider.AlbumDataProvider
import com.briterio.base.CoreApp
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment

import dev.chrisbanes.insetter.Insetter

/** The albums of the edition (args filter and mode select them by tag); a tap opens `albums/<id>`. */
class AlbumOverviewFragment : CoreFragment(R.layout.albums_fragment) {

    /**
     * Each broadcast reloads the list; showAlbums does nothing once the view is gone.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showAlbums()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txt_toolbar_title).text =
            arguments?.getString("nav_title") ?: getString(R.string.albums_title)
        view.findViewById<RecyclerView>(R.id.listview).layoutManager = LinearLayoutManager(view.context)
        applyInsets(view)
        showAlbums()
    }

    override fun onStart() {
        super.onStart()
        // Subscribed from onStart until the matching unsubscribe in onStop, so updates refresh
        // only a started fragment; the two calls must stay paired.
        DataProviders.from(this).get(AlbumDataProvider::class.java)!!.subscribe(updateReceiver)
    }

    override fun onStop() {
        DataProviders.from(this).get(AlbumDataProvider::class.java)!!.unsubscribe(updateReceiver)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Each resume announces "com.briterio.albums" to the app through announceMenuitemChange.
        CoreApp.from(requireContext()).announceMenuitemChange("com.briterio.albums")
    }

    private fun showAlbums() {
        // An update can arrive after the view has been destroyed, in which case nothing is done.
        val view = view ?: return
        val albums = DataProviders.from(this).get(AlbumDataProvider::class.java)!!
            .getAll(arguments?.getString("filter"), arguments?.getString("mode"))
        // A new adapter on each refresh replaces all the rows. The subtitle is a plural string, so
        // an itemCount of 1 and one of 5 can pick different wording.
        view.findViewById<RecyclerView>(R.id.listview).adapter = AlbumRowAdapter(albums,
            { Triple(it.image, it.name, resources.getQuantityString(R.plurals.albums_item_count, it.itemCount, it.itemCount)) },
            { row, album ->
                val app = CoreApp.from(row.context)
                // The album id goes into the path, so id 12 opens albums/12 through the app's uri
                // builder.
                app.open(row.context, app.uriBuilder.setPath("albums/${album.id}").build())
            })
        view.findViewById<View>(R.id.emptyContainer).visibility = if (albums.isEmpty()) View.VISIBLE else View.GONE
    }
}

/** The toolbar below the status bar, the list's end above the navigation bar. */
internal fun applyInsets(view: View) {
    // fitsSystemWindows is turned off so the top inset is applied only by the listener below, not
    // twice.
    view.findViewById<Toolbar>(R.id.toolbar).fitsSystemWindows = false
    Insetter.setOnApplyInsetsListener(view) { _, insets, initialState ->
        view.findViewById<Toolbar>(R.id.toolbar).updatePadding(top = insets.systemWindowInsetTop)
        view.findViewById<RecyclerView>(R.id.listview)
            .updatePadding(bottom = insets.systemWindowInsetBottom + initialState.paddings.bottom)
    }
}
