/*
 * Lists tracks with a bindable adapter and marks the selected one. setData replaces the adapter
 * and keeps its own copy of the tracks. That copy maps a clicked position to a track and each row
 * to its selected state. Setting selectedTrack or calling clearSelection re-marks the visible
 * rows.
 */
package com.briterio.musicplayer.view.radio

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter
import co.selrania.android.collections.collections.observable.ArrayListObservable
import co.selrania.android.ui.util.children

import com.briterio.base.model.model.MusicTrack
import com.briterio.musicplayer.R

/**
 * The radio screen's track list (radio_li_track rows); the selected track's row is highlighted.
 */
class PlaylistView : RecyclerView {

    interface EventsListener {
        fun onTrackClicked(track: MusicTrack)
    }

    private var eventsListener: EventsListener? = null
    private var tracks: List<MusicTrack> = emptyList()

    var selectedTrack: MusicTrack? = null
        set(track) {
            field = track
            updateSelection()
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        layoutManager = LinearLayoutManager(context)
    }

    fun setEventsListener(listener: EventsListener?) {
        eventsListener = listener
    }

    fun setData(data: Array<MusicTrack>?) {
        tracks = data?.toList() ?: emptyList()
        val adapter = BindableRecycleViewAdapter(context, R.layout.radio_li_track, ArrayListObservable(tracks))
        // Positions outside the list are ignored.
        adapter.setItemClickListener { _, position -> tracks.getOrNull(position)?.let { eventsListener?.onTrackClicked(it) } }
        setAdapter(adapter)
        // Posted because the new rows exist only after the next layout pass.
        post { updateSelection() }
    }

    fun clearSelection() {
        selectedTrack = null
    }

    private fun updateSelection() {
        // Rows are matched by equality of their track, so equal tracks at two positions are both
        // marked.
        children.forEach { it.isSelected = tracks.getOrNull(getChildAdapterPosition(it)) == selectedTrack }
    }
}
