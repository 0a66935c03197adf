/*
 * Shows one album's items from AlbumDataProvider. It sets the toolbar title and back button, picks
 * a three-column grid or a list from the album's ui type, and shows the empty view when there are
 * no items. A row tap goes to openItem, which opens a video link externally or shows the widest
 * image in ImageViewActivity.
 */
package com.briterio.albums.presentation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.briterio.R
import com.briterio.albums.model.entity.Album
import com.briterio.albums.model.entity.AlbumItem
import com.briterio.albums.model.provider.AlbumDataProvider
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.base.view.ImageViewActivity

/**
 * The items of the album of arg `albumId`, in a grid or a list as the album's ui type says. An image
 * opens full screen; a video opens its url.
 */
class AlbumDetailFragment : CoreFragment(R.layout.albums_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments, null is passed as the id, and a missing albumId key reads as 0; the
        // !! throws if no AlbumDataProvider is registered.
        val album = DataProviders.from(this).get(AlbumDataProvider::class.java)!!.getAlbum(arguments?.getInt("albumId"))
        view.findViewById<TextView>(R.id.txt_toolbar_title).text = album.name
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.ico_back_bidirection, context.theme)
            setNavigationOnClickListener { activity?.onBackPressed() }
        }
        // A null items list is shown as empty instead of failing.
        val items = album.items.orEmpty()
        view.findViewById<RecyclerView>(R.id.listview).apply {
            layoutManager = if (album.uiType == Album.UITYPE_GRID) GridLayoutManager(context, GRID_COLUMNS)
            else LinearLayoutManager(context)
            // Each row gets its image, title and description from the item; a tap calls openItem
            // with the tapped row view.
            adapter = AlbumRowAdapter(items, { Triple(it.imageSet, it.title, it.description) }, ::openItem)
        }
        view.findViewById<View>(R.id.emptyContainer).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        applyInsets(view)
    }

    private fun openItem(row: View, item: AlbumItem) {
        val video = item.video?.url
        // Only a non-image item that has a video url opens externally; an image, or a video
        // without a url, falls through to the image path.
        if (item.type != AlbumItem.TYPE_IMAGE && video != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(video)))
            return
        }
        // -1 asks ImageSet for its widest URL; with no image set, or an empty one, nothing opens.
        val url = item.imageSet?.getUrl(-1) ?: return
        // The viewer is started from the row's context, and the URL goes in the "URL" extra.
        startActivity(Intent(row.context, ImageViewActivity::class.java).putExtra("URL", url))
    }

    private companion object {
        const val GRID_COLUMNS = 3
    }
}
