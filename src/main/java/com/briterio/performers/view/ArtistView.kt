/*
 * Binds an ArtistViewData into one tile inflated from performers_view_artist. bind first sets the
 * texts and the favourite button according to the model's type. It then cancels any earlier
 * Picasso load and loads the image once the view is laid out. showStage and dateFormat must be set
 * before bind to take effect.
 */
package com.briterio.performers.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import co.selrania.android.collections.bindable.view.IBindableView
import co.selrania.android.ui.util.afterLayout
import com.briterio.base.model.provider.DataProviders
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.performers.R
import com.squareup.picasso.Picasso
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

/**
 * An artist's picture with its name over it. For a performance it adds a line with its time (or
 * its date in [dateFormat]), in its day's time zone, and stage, and the artist's favourite button.
 */
class ArtistView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), IBindableView<ArtistViewData> {

    val txtTitle: TextView
    private val txtSubtitle: TextView
    private val imgArtist: ImageView
    private val btnFavorite: FavoriteArtistButton

    /** Whether a performance's line names its stage. */
    var showStage = true

    /** When set, a performance's line gives its start in this format rather than its times. */
    var dateFormat: DateFormat? = null

    /** The favourite button when it shows (performances only), else null. */
    val favoriteBtn: View?
        get() = if (btnFavorite.visibility == View.VISIBLE) btnFavorite else null

    init {
        LayoutInflater.from(context).inflate(R.layout.performers_view_artist, this, true)
        txtTitle = findViewById(R.id.txt_title)
        txtSubtitle = findViewById(R.id.txt_subtitle)
        imgArtist = findViewById(R.id.img_artist)
        btnFavorite = findViewById(R.id.btn_artist_favorite)
    }

    fun getArtistImageView(): View = imgArtist

    override fun bind(model: ArtistViewData) {
        val artist = model.artist
        when (model) {
            is ArtistViewArtistData -> {
                // Trimmed, e.g. " Band " shows as "Band".
                txtTitle.text = artist?.name?.trim()
                txtSubtitle.visibility = View.GONE
                btnFavorite.visibility = View.GONE
            }
            is ArtistViewPerformanceData -> {
                val performance = model.performance
                // The performance's own name wins, with the artist's name as the fallback.
                txtTitle.text = (performance.name ?: artist?.name)?.trim()
                // No day id or no stored day leaves day null, so no day time zone is passed on.
                val day = performance.edition_day_id?.let { DataProviders.from(context).get(EditionDataProvider::class.java).findEditionDate(it) }
                // Both branches show the performance in its day's time zone
                val zoned = dateFormat?.let { format -> (format.clone() as DateFormat).apply { day?.time_zone?.let { timeZone = TimeZone.getTimeZone(it) } } }
                val time = zoned?.format(Date(performance.getStartMillis())) ?: performance.getFormattedTimingInfo(context, day?.time_zone)
                val stage = if (showStage) performance.stage?.get()?.name else null
                // Leaves out a missing part: time T and stage S give "T · S", only T gives "T",
                // and neither gives "".
                txtSubtitle.text = listOfNotNull(time, stage).joinToString(" · ")
                txtSubtitle.visibility = View.VISIBLE
                // The button needs an artist to bind, so a performance without a stored artist
                // hides it.
                btnFavorite.visibility = if (artist != null) View.VISIBLE else View.GONE
                artist?.let {
                    btnFavorite.bind(it)
                    btnFavorite.setType(FavoriteArtistButton.Type.Photo)
                }
            }
        }

        // Stops an earlier load so that a reused view does not receive the previous model's image.
        Picasso.get().cancelRequest(imgArtist)
        // Only performance tiles honour getShouldShowImageOnOverview; the artist header always
        // loads its image.
        if (artist != null && model is ArtistViewPerformanceData && !artist.getShouldShowImageOnOverview()) {
            imgArtist.setImageDrawable(null)
            return
        }
        // The url depends on the laid out width
        imgArtist.afterLayout {
            // Inside the block, this and width belong to the image view, since into takes an
            // ImageView.
            val url = artist?.lineup_image?.getUrl(width)
            if (url == null) {
                // With no artist or no URL, only the placeholder drawable is shown.
                Picasso.get().load(R.drawable.img_thumbs_artist_big).into(this)
            } else {
                // The placeholder shows while loading and again if the load fails.
                Picasso.get().load(url).placeholder(R.drawable.img_thumbs_artist_big).error(R.drawable.img_thumbs_artist_big).into(this)
            }
        }
    }
}
