/*
 * Shows a vertical list of MusicPlaylist items from a CursorCollection, bound through
 * BindableRecycleViewAdapter with one item layout. A click looks up the playlist at the clicked
 * position and asks CoreApp to open the "playlists/<id>" URI. The view keeps the collection but
 * never closes it, so the code that supplied it closes it.
 */
package com.briterio.musicplayer.view.radio

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter
import co.selrania.android.collections.collections.observable.CursorCollection

import com.briterio.base.CoreApp
import com.briterio.base.model.model.MusicPlaylist
import com.briterio.musicplayer.R

import jp.wasabeef.recyclerview.animators.SlideInDownAnimator

/**
 * The view acts as its own adapter click listener, which setCollection registers.
 */
class PlaylistListView : RecyclerView, BindableRecycleViewAdapter.ItemClickListener {


    //------------------------------------
    // Members

    private var mAdapter: BindableRecycleViewAdapter<MusicPlaylist>? = null
    private var mCollection: CursorCollection<MusicPlaylist>? = null
    private lateinit var mLayoutManager: LinearLayoutManager

    //------------------------------------
    // Init

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Sets up the layout manager and the item animator
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        // Layout Manager
        mLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The layout manager is top-to-bottom and not reversed.
        layoutManager = mLayoutManager

        itemAnimator = SlideInDownAnimator()
    }

    //------------------------------------
    // Public methods


    fun setCollection(collection: CursorCollection<MusicPlaylist>) {
        mCollection = collection
        // Each call builds a new adapter over the given collection and replaces the previous
        // adapter. The old collection is not closed here.
        val adapter = BindableRecycleViewAdapter(context, R.layout.music_radio_playlist_li_item, collection)
        adapter.setItemClickListener(this)
        setAdapter(adapter)
        mAdapter = adapter
    }

    /**
     * Returns null until setCollection has been called.
     */
    fun getCollection() = mCollection

    //------------------------------------
    // Events

    override fun onItemClicked(`object`: Any, position: Int) {
        val app = CoreApp.from(context)
        // The item is read again from the collection by position, and nothing opens if the
        // position no longer yields an item.
        mCollection?.getItem(position)?.also {
            app.open(context, app.uriBuilder.setPath("playlists/${it.id}").build(), null)
        }
    }
}
