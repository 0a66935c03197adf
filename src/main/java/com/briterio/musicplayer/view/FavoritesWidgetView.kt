/*
 * Shows the user's favorite tracks in a list above a player view, both fed by a presenter through
 * DataUpdatedListener callbacks. Attaching, or a visibility change to VISIBLE, registers this view
 * as listener, then calls onCreate, onTakeView and notifyDataChanged; detaching or hiding
 * unregisters the listener and stops the presenter but keeps it. Each data update rebuilds the
 * adapter and switches between the list and an empty container, and each current-track update
 * marks the matching on-screen row as selected.
 */
package com.briterio.musicplayer.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter
import co.selrania.android.collections.collections.observable.ArrayListObservable
import co.selrania.android.ui.util.children

import com.briterio.base.model.model.MusicTrack
import com.briterio.musicplayer.R
import com.briterio.musicplayer.player.presenters.BaseMusicPlayerServicePresenter
import com.briterio.musicplayer.player.presenters.FavoritesMusicPlayerServicePresenter

/**
 * ## Overview
 * Displays a list of the user's favorite music tracks.
 *
 */
class FavoritesWidgetView : LinearLayout, BaseMusicPlayerServicePresenter.DataUpdatedListener {

    /**
     * Each FavoritesWidgetView has its own presenter, kept across detach and attach, so hiding
     * one widget stops no other.
     */
    private var presenter: FavoritesMusicPlayerServicePresenter? = null

    private var playerView: BasePlayerView? = null
    private var recyclerview: RecyclerView? = null
    /**
     * Kept so that click and selection callbacks can map adapter positions back to tracks; it is
     * replaced on every data update.
     */
    private var tracks: List<MusicTrack> = emptyList()
    private var emptyView: ViewGroup? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        playerView = findViewById(R.id.player)
        recyclerview = findViewById(R.id.recyclerview)
        emptyView = findViewById(R.id.emptyContainer)
        // RecyclerView lays out no items without a layout manager, and onCurrentTrackUpdated also
        // relies on it to find positions.
        recyclerview?.layoutManager = LinearLayoutManager(context)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startUpPresenter()
    }

    private fun startUpPresenter() {
        // Created only once and then reused; onCreate, onTakeView and the listener are reapplied
        // on every start.
        if (presenter == null) presenter = FavoritesMusicPlayerServicePresenter()
        // The listener is set before notifyDataChanged, so any update that this call triggers can
        // reach this view.
        presenter!!.setDataUpdatedListener(this)
        presenter!!.onCreate(context)
        presenter!!.onTakeView(playerView)
        presenter!!.notifyDataChanged()
    }

    private fun shutdownPresenter() {
        if (presenter != null) {
            // The listener is cleared before onStop, so updates stop reaching a view that is
            // hidden or detached.
            presenter!!.setDataUpdatedListener(null)
            presenter!!.onStop()
        }
    }

    override fun onDetachedFromWindow() {
        shutdownPresenter()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            startUpPresenter()
        } else {
            shutdownPresenter()
        }
    }

    // region Event handling

    override fun onDataUpdated(data: Array<MusicTrack>?) {
        // Null data becomes an empty list, so the later getOrNull lookups stay valid.
        tracks = data?.toList() ?: emptyList()
        val adapter = BindableRecycleViewAdapter<MusicTrack>(
            context,
            R.layout.radio_li_track,
            ArrayListObservable<MusicTrack>(tracks)
        )
        recyclerview?.adapter = adapter
        // getOrNull makes a click at a position outside the current tracks do nothing.
        adapter.setItemClickListener { _, i ->
            tracks.getOrNull(i)?.let { presenter?.setSelectedTrack(it) }
        }
        // Null and empty arrays both count as no data, which shows the empty container and hides
        // the list and the player.
        val hasData = data != null && data.isNotEmpty()
        emptyView?.visibility = if (hasData) View.GONE else View.VISIBLE
        recyclerview?.visibility = if (hasData) View.VISIBLE else View.GONE
        playerView?.visibility = if (hasData) View.VISIBLE else View.GONE
    }

    override fun onCurrentTrackUpdated(currentTrack: MusicTrack?) {
        recyclerview?.children?.forEach {
            // Only visible children are visited. With no layout manager the position is -1, the
            // track is null, and the row is selected only when currentTrack is also null.
            val position = recyclerview?.layoutManager?.getPosition(it) ?: -1
            val track = tracks.getOrNull(position)
            it.isSelected = (currentTrack == track)
        }
    }

    // endregion Event handling
}
