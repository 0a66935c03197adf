/*
 * Binds a playlist model into this list item. Each call to bind looks up the child views by id,
 * loads the playlist image, sets the trimmed title and subtitle, and sets a click listener that
 * opens the playlist. The text views are set through safe calls, so a missing one is skipped, and
 * a null title or subtitle shows as empty text.
 */
package com.briterio.musicplayer.view.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import co.selrania.android.collections.bindable.view.IBindableView

import com.briterio.base.CoreApp
import com.briterio.base.model.model.MusicPlaylist
import com.briterio.musicplayer.R
import com.squareup.picasso.Picasso

class MusicRadioPlaylistListItem : FrameLayout, IBindableView<MusicPlaylist> {

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }


    // Private methods.
    // ------------------------------------------------

    private fun init(context: Context, attrs: AttributeSet?){

    }


    // Public methods.
    // -------------------------------------------------------------------------

    override fun bind(model: MusicPlaylist) {
        // Load the main imageview.
        val playlistImageUrl: String? = model.image_300
        // A null image_300 loads the default drawable directly. Otherwise the same drawable is
        // shown as the placeholder during loading and as the error image if the URL fails.
        if(playlistImageUrl == null) Picasso.get().load(R.drawable.img_thumbs_artist_big).into(findViewById<ImageView>(R.id.imgPlaylist))
        else Picasso.get().load(playlistImageUrl).placeholder(R.drawable.img_thumbs_artist_big).error(R.drawable.img_thumbs_artist_big).into(findViewById<ImageView>(R.id.imgPlaylist))

        // Show the title.
        findViewById<TextView>(R.id.txtPlaylistTitle)?.text = (model.title?.trim() ?: "")

        // Show the subtitle.
        findViewById<TextView>(R.id.txtArtist)?.text = (model.subtitle?.trim() ?: "")

        // Set click listener.
        setOnClickListener {
            // Each bind replaces the earlier listener, so a reused item opens the playlist bound
            // last. For example, id 12 gives the path "playlists/12".
            CoreApp.from(context).open(context, CoreApp.from(context).uriBuilder.setPath("playlists/${model.id}").build())
        }
    }

}
