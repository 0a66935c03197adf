/*
 * Renders one artist as a list row. Its child views are bound once after inflation. On each bind
 * it sets the trimmed name, shows a 48dp thumbnail loaded through Picasso or hides the image as
 * the artist requires, and hands the artist to the favorite button in list style.
 */
package com.briterio.lineup.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.collections.bindable.view.IBindableView
import com.briterio.lineup.R
import com.briterio.lineup.databinding.LineupListitemArtistBinding
import com.briterio.performers.model.database.entity.Artist
import com.briterio.performers.view.FavoriteArtistButton
import com.squareup.picasso.Picasso

class ArtistListItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
	: LinearLayout(context, attrs, defStyleAttr), IBindableView<Artist> {

	//region Properties

	lateinit var binding: LineupListitemArtistBinding
		private set

	//endregion

	//region Lifecycle

	override fun onFinishInflate() {
		super.onFinishInflate()

		// Binding needs the inflated children, so it happens here; calling bind() before inflation
		// finishes would hit an uninitialized lateinit.
		binding = LineupListitemArtistBinding.bind(this)
	}

	//endregion

	//region IBindableView implementation

	override fun bind(model: Artist) {
		//region Basic properties

		binding.txtTitle.text = model.name?.trim()

		// The URL is sized from a fixed 48dp converted to pixels (for example 96 at a density of
		// 2), not from the measured width, so no layout wait is needed.
		val thumbSize = ScreenUtils.dp2px(context, 48f)
		val imgUrl = model.lineup_image?.getUrl(thumbSize.toInt())

		// Visibility is set on every bind because rows are recycled, so a hidden image from a
		// previous artist must not carry over.
		binding.imgArtist.visibility = if (model.getShouldShowImageOnOverview()) View.VISIBLE else View.GONE

		// When the image is hidden, no load starts. A null URL falls back to the bundled
		// thumbnail.
		if (model.getShouldShowImageOnOverview()) {
			if (null == imgUrl) {
				Picasso.get()
						.load(R.drawable.img_thumbs_artist_big)
						.into(binding.imgArtist)
			} else {
				// Cancels any earlier load on this recycled ImageView before starting the new one.
				Picasso.get()
						.cancelRequest(binding.imgArtist)

				Picasso.get()
						.load(imgUrl)
						.placeholder(R.drawable.img_thumbs_artist_big)
						.error(R.drawable.img_thumbs_artist_big)
						.into(binding.imgArtist)
			}
		}

		//endregion

		//region Favorite

		binding.btnFavorite.bind(model)
		binding.btnFavorite.setType(FavoriteArtistButton.Type.List)

		//endregion
	}

	//endregion
}
