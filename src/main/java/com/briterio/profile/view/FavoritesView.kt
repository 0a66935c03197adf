/*
 * Shows the user's bookmarked performances as a vertical list grouped under edition day names,
 * with sticky section headers, and opens an artist screen when a row is tapped. Loading happens at
 * construction and again when the view becomes visible after being flagged hidden. Each load
 * builds a new FavoritesAdapter in setCollection, reports its item count to the EventListener and
 * schedules a smooth scroll to the first performance that is on now. mHidden and mDontFlagAsHidden
 * together decide whether a visibility change reloads the data, and a row tap changes them.
 */
package com.briterio.profile.view

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.selrania.android.collections.bindable.adapters.grouped.BindableGroupedRecycleViewAdapter
import co.selrania.android.collections.bindable.adapters.grouped.Group
import co.selrania.android.collections.bindable.view.IBindableView
import co.selrania.android.collections.collections.observable.ArrayListObservable
import co.selrania.android.collections.collections.observable.IObservableCollection
import com.briterio.base.CoreApp
import com.briterio.base.decorator.StickyHeaderAdapter
import com.briterio.base.model.provider.DataProviders
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.performers.model.provider.FavoritesDataProvider
import com.briterio.performers.view.ArtistView
import com.briterio.performers.view.ArtistViewPerformanceData
import com.briterio.profile.R
import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.OnApplyInsetsListener
import dev.chrisbanes.insetter.ViewState
import java.util.ArrayList
import java.util.Vector

class FavoritesView : RecyclerView, BindableGroupedRecycleViewAdapter.ItemClickListener {

    /**
     * Receives the adapter's itemCount after every setCollection and after every visibility
     * change.
     */
    interface EventListener {
        fun onAdapterCountChanged(items: Int)
    }

    class FavoritesAdapter(context: Context) : BindableGroupedRecycleViewAdapter<Group<String, IObservableCollection<ArtistViewPerformanceData>>>(
        context,
        R.layout.profile_view_favorite_sectionheader
    ), StickyHeaderAdapter<BindableGroupedRecycleViewAdapter.BindableViewHolder> {

        /**
         * Every view type, including the -1 from a failed lookup, maps to the same artist layout.
         */
        override fun getLayoutIdForViewType(viewType: Int): Int {
            return when (viewType) {
                1 -> R.layout.performers_view_favorite_artist
                0 -> R.layout.performers_view_favorite_artist
                else -> R.layout.performers_view_favorite_artist
            }
        }

        /**
         * Rows holding ArtistViewPerformanceData get 1 and any other child item gets 0, which
         * getHeaderPositionForItem treats as a section header. A position outside the data gives
         * -1 instead of throwing.
         */
        override fun getItemViewType(position: Int): Int {
            return try {
                when (getChildItem(position)) {
                    is ArtistViewPerformanceData -> 1
                    else -> 0
                }
            } catch (e: IndexOutOfBoundsException) {
                -1
            }
        }

        /**
         * Walks backward from itemPosition and returns the first row of type 0. Example: header at
         * 4 and artists at 5 and 6: position 6 checks 6, then 5, then returns 4. If no type-0 row
         * lies at or before the item, or itemPosition is negative, the result is 0.
         */
        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            var position = itemPosition

            if (position >= 0) {
                while (true) {
                    val prevPosition = position - 1
                    when (getItemViewType(position)) {
                        0 -> {
                            return position
                        }
                        else -> {
                            if (prevPosition < 0) {
                                return 0
                            }
                            position = prevPosition
                        }
                    }
                }
            } else {
                return 0;
            }
        }

        /**
         * Binds the header row's child item as text. Views that are not IBindableView<String> are
         * left unbound.
         */
        override fun onBindHeaderViewHolder(holder: BindableViewHolder, headerPosition: Int) {
            (holder.itemView as? IBindableView<String>)?.bind(getChildItem(headerPosition).toString())
        }

        override fun onCreateHeaderViewHolder(parent: ViewGroup): BindableViewHolder {
            val view =
                LayoutInflater.from(context).inflate(R.layout.profile_view_favorite_sectionheader, parent, false)

            return BindableViewHolder(view)
        }
    }


    private var mAdapter: FavoritesAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null
    /**
     * Set by a row tap so that the next visibility change only clears both flags, instead of
     * marking the list hidden.
     */
    private var mDontFlagAsHidden = false
    /**
     * Set by any visibility change that does not reload. The next change to VISIBLE while it is
     * true reloads the favorites.
     */
    private var mHidden = false
    private var mListener: EventListener? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    fun setEventListener(listener: EventListener?) {
        mListener = listener
    }

    /**
     * The bookmarks are read and grouped here, so the list is filled during construction, before
     * any listener can be set.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        mLayoutManager = LinearLayoutManager(context)
        layoutManager = mLayoutManager

        val favorites = DataProviders.from(context).get(FavoritesDataProvider::class.java)

        val data = favorites.bookmarkedPerformances.map {
            ArtistViewPerformanceData(it)
        }
        setCollection(data)

        // inset handling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Bottom padding is rebuilt from the padding captured before any insets, so repeated
            // dispatches replace the system inset instead of stacking it. Example: 16 px initial
            // padding and a 48 px inset give 64 px every time.
            Insetter.setOnApplyInsetsListener(this, object : OnApplyInsetsListener {
                override fun onApplyInsets(view: View, insets: WindowInsetsCompat, initialState: ViewState) {
                    setPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        insets.systemWindowInsetBottom + initialState.paddings.bottom
                    )
                }
            })
        }

    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        // Reloads only on a change to VISIBLE after a hidden flag. Any other change flags the list
        // hidden, unless a row tap asked to skip it once. In that case both flags are cleared, so
        // that change causes no reload.
        if (visibility == View.VISIBLE && mHidden) {
            mHidden = false
            mDontFlagAsHidden = false

            val favorites = DataProviders.from(context).get(FavoritesDataProvider::class.java)
            val data = favorites.bookmarkedPerformances.map {
                ArtistViewPerformanceData(it)
            }
            setCollection(data)
        } else if (!mDontFlagAsHidden) {
            mHidden = true
        } else {
            mHidden = false
            mDontFlagAsHidden = false
        }

        // Runs after every visibility change, whichever branch ran.
        mListener?.onAdapterCountChanged(mAdapter!!.itemCount)
    }

    /**
     * Replaces the adapter on each call instead of updating it. Consecutive items are grouped by
     * edition day name, and the flat position of the first now-playing item is computed, counting
     * one row per header.
     */
    fun setCollection(collection: List<ArtistViewPerformanceData>) {
        context.let {
            mAdapter = FavoritesAdapter(it)
            mAdapter!!.setItemClickListener(this)

            var startPosition = 0
            val grouped = Vector<Group<String, IObservableCollection<ArtistViewPerformanceData>>>()
            val groupedObservables = ArrayListObservable(grouped)
            var groupItems = ArrayList<ArtistViewPerformanceData>()
            var group: String? = null
            val provider = DataProviders.from(context).get(EditionDataProvider::class.java)
            // Items whose edition day is not found are left out. A group is closed whenever the
            // day name differs from the open group's, so a name that comes back after another day
            // opens a second group with the same key.
            collection.forEachIndexed { index, item ->
                val performance = item.performance

                // Find edition_day
                val day = provider.findEditionDate(performance.edition_day_id)
                if (day != null) {
                    if (group == null && !TextUtils.isEmpty(day.name)) {
                        group = day.name
                        groupItems = ArrayList()
                    }
                    if (group != null && !TextUtils.equals(day.name, group)) {
                        // Add the header and items
                        groupedObservables.add(Group(group, ArrayListObservable(groupItems)))

                        // Create new grouphead and clear groupItems
                        group = day.name
                        groupItems = ArrayList()
                    }
                    // Only the first now-playing item sets the target. Once set it is at least 1,
                    // so this check fails afterwards. Example: a closed group of 3 items and 2
                    // items already in the current group give 1 + 2 + (1 + 3) = 7.
                    if (performance.isNow() && startPosition == 0) {
                        // Add current performer scroll action
                        startPosition = 1 + groupItems.size
                        // The open group is not in the list yet, so the sum runs over every closed
                        // group unless an earlier one has the same day name, which stops it there.
                        for (existingGroup in groupedObservables) {
                            if (TextUtils.equals(existingGroup.key, day.name)) {
                                break
                            }
                            startPosition += 1 + existingGroup.childs.size
                        }
                    }
                    groupItems.add(item)
                }
            }

            // Adds the last open group, which the loop never closes itself.
            if (group != null) {
                groupedObservables.add(Group(group, ArrayListObservable(groupItems)))
            }

            mAdapter!!.setCollection(groupedObservables)

            this.setAdapter(mAdapter)
            // With no now-playing item, startPosition stays 0, and the scroll posted for 1500 ms
            // later goes to the top.
            mListener?.onAdapterCountChanged(mAdapter!!.itemCount)

            // Scroll to the performance that is currently on
            postDelayed(Runnable { smoothScrollToPosition(startPosition) }, 1500)
        }
    }

    /**
     * Only ArtistView rows open anything. The tap sets the flags so that the following visibility
     * change does not mark the list hidden. It then opens the artist path with tracking
     * parameters.
     */
    override fun onItemClicked(view: View, position: Int) {
        if (view is ArtistView) {

            mDontFlagAsHidden = true
            mHidden = false

            var bundle : Bundle? = null
            // The artist image becomes the shared element named artistimage only when the context
            // is an Activity on Lollipop or later. Otherwise the bundle stays null.
            if (context is Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val artPair = Pair<View, String>(view.getArtistImageView(), "artistimage")
                val options =
                    ActivityOptions.makeSceneTransitionAnimation(context as Activity, artPair)
                bundle = options.toBundle()
            }

            context.let {
                val app = CoreApp.from(it)
                // The tapped position must hold an ArtistViewPerformanceData, or the cast throws.
                val item = mAdapter!!.getChildItem(position)
                val artistViewData = item as ArtistViewPerformanceData
                val performance = artistViewData.performance
                val uri = app.uriBuilder
                    .setPath("artists/${performance.artist_id}")
                    .setParam("tracking.id", performance.id.toString())
                    .setParam("tracking", "my profile")
                    .build()

                app.open(it, uri, bundle)
            }
        }
    }
}
