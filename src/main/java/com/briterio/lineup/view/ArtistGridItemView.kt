/*
 * Renders one artist as a grid cell. Its child views are bound once after inflation. On each bind
 * it sets the trimmed name, loads an image sized to the measured width through Picasso once laid
 * out, and hands the artist to the favorite button in photo style.
 */
package com.briterio.lineup.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import co.selrania.android.collections.bindable.view.IBindableView
import co.selrania.android.ui.util.afterLayout
import com.briterio.lineup.R
import com.briterio.lineup.databinding.LineupListitemGridArtistBinding
import com.briterio.performers.model.database.entity.Artist
import com.briterio.performers.view.FavoriteArtistButton
import com.squareup.picasso.Picasso

class ArtistGridItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
	: FrameLayout(context, attrs, defStyleAttr), IBindableView<Artist> {

	//region Properties

	lateinit var binding: LineupListitemGridArtistBinding
		private set

	//endregion

	//region Lifecycle

	override fun onFinishInflate() {
		super.onFinishInflate()

		// Binding needs the inflated children, so it happens here; calling bind() before inflation
		// finishes would hit an uninitialized lateinit.
		binding = LineupListitemGridArtistBinding.bind(this)
	}

	//endregion

	//region IBindableView implementation

	override fun bind(model: Artist) {
		//region Basic properties

		binding.txtTitle.text = model.name?.trim()

		// The image url depends on the measured width, so load it once laid out
		afterLayout {
			// width is the measured pixel width, which is why this runs inside afterLayout; before
			// layout it would still be 0.
			val imgUrl = model.lineup_image?.getUrl(width)
			// A missing image object or a null URL falls back to the bundled artist thumbnail.
			if (null == imgUrl) {
				Picasso.get()
						.load(R.drawable.img_thumbs_artist_big)
						.into(binding.imgArtist)
			} else {
				// Cells are recycled, so any earlier load aimed at this ImageView is cancelled
				// before the new one starts.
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
		binding.btnFavorite.setType(FavoriteArtistButton.Type.Photo)

		//endregion
	}

	//endregion

}
