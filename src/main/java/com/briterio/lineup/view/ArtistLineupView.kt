/*
 * A RecyclerView that shows a collection of artists either as a grid or as a list grouped by first
 * letter, chosen by ListType on each setCollection call. setCollection copies the non-null cursor
 * items into artistList, installs the matching layout manager, then builds the adapter with this
 * view as its click listener. Grid clicks find the artist by position in artistList and open it
 * with a shared-element transition. List clicks find it through the grouped adapter. Bottom
 * padding follows the system window inset.
 */
package com.briterio.lineup.view

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.util.AttributeSet
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter
import co.selrania.android.collections.bindable.adapters.grouped.BindableGroupedRecycleViewAdapter
import co.selrania.android.collections.bindable.adapters.grouped.Group
import co.selrania.android.collections.bindable.view.IBindableView
import co.selrania.android.collections.collections.observable.ArrayListObservable
import co.selrania.android.collections.collections.observable.CursorCollection
import co.selrania.android.collections.collections.observable.ObservableCollection
import com.briterio.base.Configuration
import com.briterio.base.ConfigurationProvider
import com.briterio.base.CoreApp
import com.briterio.base.decorator.StickyHeaderAdapter
import com.briterio.base.model.provider.DataProviders
import com.briterio.lineup.R
import com.briterio.performers.model.database.entity.Artist
import dev.chrisbanes.insetter.Insetter
import jp.wasabeef.recyclerview.animators.SlideInDownAnimator

class ArtistLineupView : RecyclerView
		, BindableRecycleViewAdapter.ItemClickListener
		, BindableGroupedRecycleViewAdapter.ItemClickListener {

	//region Properties

	val config: Configuration = DataProviders.from(context).get(ConfigurationProvider::class.java).configuration
	// Snapshot from the last setCollection call, in cursor order. Grid positions index straight
	// into it, so it must match the grid adapter's data.
	private var artistList: List<Artist> = listOf()

	//endregion

	//region Constructors

	constructor(context: Context) : super(context) {
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		init(context, attrs)
	}

	private fun init(context: Context, attrs: AttributeSet? = null) {
		// Lets rows scroll underneath the bottom padding that is added for the inset.
		clipToPadding = false

		itemAnimator = SlideInDownAnimator()

		// Padding is the initial bottom padding plus the inset, so repeated inset passes replace
		// it rather than add to it.
		Insetter.setOnApplyInsetsListener(this) { _, insets, initialState ->
			updatePadding(bottom = insets.systemWindowInsetBottom + initialState.paddings.bottom)
		}
		requestApplyInsets()
	}

	//endregion

	//region Setup

	fun setCollection(collection: CursorCollection<Artist>, type: ListType) {
		// The layout manager is picked from the same type as the adapter below, so the grid span
		// lookup is only ever paired with grid items.
		initLayoutManager(type)

		val artistList = mutableListOf<Artist>()
		// Null items from the cursor are dropped, so positions in artistList can differ from
		// cursor positions.
		for (i in 0 until collection.size()) {
			val artist = collection.getItem(i)
			if (null != artist) {
				artistList.add(artist)
			}
		}

		this.artistList = artistList

		when (type) {
			ArtistLineupView.ListType.Grid -> {
				// Grid

				val adapter = object : BindableRecycleViewAdapter<Artist>(context, R.layout.lineup_listitem_grid_artist, ArrayListObservable(artistList)) {}
				adapter.itemClickListener = this@ArtistLineupView

				this@ArtistLineupView.adapter = adapter
			}
			ArtistLineupView.ListType.List -> {
				// List

				// We group the artists per letter
				val groupedArtists = artistList
						.groupBy { it.name?.firstOrNull()?.toUpperCase() }
						.map {
							// The key is the uppercased first character, so "abba" and "Air" share
							// group A. Artists with a null or empty name land under the key
							// "null". Artists are sorted by name inside each group, and groups by
							// key string, so digits come before A and "null" after Z.
							Group(it.key.toString(), ArrayListObservable(it.value.sortedBy { it.name }))
						}
						.sortedBy { it.key }

				var adapter: ArtistListAdapter = ArtistListAdapter(context, ArrayListObservable(groupedArtists))
				adapter.itemClickListener = this@ArtistLineupView

				this@ArtistLineupView.adapter = adapter
			}
		}
	}

	private fun initLayoutManager(type: ListType) {
		when (type) {
			ListType.Grid -> {
				val layoutManager = GridLayoutManager(context, config.exploreLineupStyle.totalSpan)
				layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
					override fun getSpanSize(position: Int): Int {
						// Only adapter position 0 takes headerSpan; every other item takes
						// itemSpan. For example, with totalSpan 2, headerSpan 2 and itemSpan 1,
						// the first artist fills a whole row and the rest sit two per row.
						return if (position == 0) config.exploreLineupStyle.headerSpan else config.exploreLineupStyle.itemSpan
					}
				}

				this.layoutManager =layoutManager
			}
			ListType.List -> {
				this.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
			}
		}
	}

	//endregion

	//region BindableRecyclerViewAdapter.OnItemClickedListener implementation

	override fun onItemClicked(view: Any, position: Int) {
		// This overload serves the grid adapter. Only grid cells navigate here, and position
		// indexes artistList.
		if (view is ArtistGridItemView) {
			val images = arrayOf<Pair<View, String>>(
					Pair(view.binding.imgArtist, "artist_image"),
					Pair(view.binding.artistItemContainer, "artist_item_container"))

			// The shared-element transition on the image and its container needs an Activity
			// context; otherwise the screen opens without options.
			val optionsBundle = if (context is Activity) ActivityOptions.makeSceneTransitionAnimation(context as Activity, *images).toBundle() else null

			val app = CoreApp.from(context)
			app.open(context,
					app.uriBuilder
							.setPath("artists/${artistList[position].id}")
							.setParam("tracking", "artists")
							.build(),
					optionsBundle
			)
		}
	}

	//endregion

	//region BindableGroupedRecycleViewAdapter.OnItemClickedListener implementation

	override fun onItemClicked(view: View, position: Int) {
		// The position is resolved through the grouped adapter. When the current adapter is not
		// grouped, artist is null and the click is ignored.
		val artist = (adapter as? BindableGroupedRecycleViewAdapter<*>)?.getChildItem(position)
		if (artist is Artist) {
			val app = CoreApp.from(context)
			app.open(context,
					app.uriBuilder
							.setPath("artists/${artist.id}")
							.setParam("tracking", "artists")
							.build()
			)
		}
	}

	//endregion

	//region Sub classes

	class ArtistListAdapter(context: Context, groupedArtists: ObservableCollection<Group<String, ArrayListObservable<Artist>>>) : BindableGroupedRecycleViewAdapter<Group<String, ArrayListObservable<Artist>>>(context, R.layout.lineup_view_favorite_sectionheader, R.layout.lineup_listitem_artist, groupedArtists), StickyHeaderAdapter<BindableGroupedRecycleViewAdapter.BindableViewHolder> {

		/**
		 * Walks back from the item to the nearest row whose view type is 0 and treats it as the
		 * section header. If none is found it returns 0.
		 */
		override fun getHeaderPositionForItem(itemPosition: Int): Int {
			for (i in itemPosition downTo 0) {
				if (getItemViewType(i) == 0) {
					return i
				}
			}

			return 0
		}

		/**
		 * The sticky header is labelled with getChildItem(headerPosition) as a string, but only if
		 * the header view is bindable to a String.
		 */
		override fun onBindHeaderViewHolder(viewHolder: BindableGroupedRecycleViewAdapter.BindableViewHolder, headerPosition: Int) {
			(viewHolder.itemView as? IBindableView<String>)?.bind(getChildItem(headerPosition).toString())
		}

		override fun onCreateHeaderViewHolder(parent: ViewGroup): BindableGroupedRecycleViewAdapter.BindableViewHolder {
			// Sticky headers are inflated from the same section header layout that the adapter is
			// given for its header rows.
			return BindableGroupedRecycleViewAdapter.BindableViewHolder(LayoutInflater.from(context).inflate(R.layout.lineup_view_favorite_sectionheader, parent, false))
		}
	}

	enum class ListType(val raw: String) {
		List("list"),
		Grid("grid");

		companion object {
			/**
			 * Matches the raw string exactly, case included; null or an unknown value yields null.
			 */
			fun from(type: String?): ListType? {
				values().forEach {
					if (it.raw == type) return it
				}

				return null
			}
		}
	}

	//endregion
}
