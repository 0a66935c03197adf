/*
 * Track row bound by PlaylistView's adapter. bind writes the title and artist into the row's two
 * text views, and PlaylistView toggles the row's selected state.
 */
package com.briterio.musicplayer.view.radio

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import co.selrania.android.collections.bindable.view.IBindableView

import com.briterio.base.model.model.MusicTrack
import com.briterio.musicplayer.R

/** A track row (radio_li_track): title and artist; highlighted while selected. */
class RadioTrackListItem : LinearLayout, IBindableView<MusicTrack> {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun bind(model: MusicTrack) {
        // A missing title or artist clears the text.
        findViewById<TextView>(R.id.txtTrackTitle).text = model.title ?: ""
        findViewById<TextView>(R.id.txtTrackArtist).text = model.artist_name ?: ""
    }
}
