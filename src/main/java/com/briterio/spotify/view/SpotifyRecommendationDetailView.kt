/*
 * Text view naming the artist behind a recommendation. A null or empty name hides it entirely
 * (GONE); any other name is shown.
 */
package com.briterio.spotify.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

/** Names the artist a Spotify recommendation comes from; hidden without one. */
class SpotifyRecommendationDetailView : AppCompatTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setSuggestionArtistName(artistName: String?) {
        text = artistName
        visibility = if (artistName.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
