/*
 * Shows a grid of performances and opens the tapped artist's page. setCollection reads the
 * cursor-backed collection once, wraps each item as ArtistViewPerformanceData and installs a new
 * adapter that reports clicks back to this view. onItemClicked then looks up the same collection
 * by the clicked position to build an artist URI, so a collection must be set before any click
 * arrives. Column spans come from the lineup style in the app configuration, and bottom padding
 * follows the system window insets.
 */
package com.briterio.lineup.view

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.util.Pair
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter
import co.selrania.android.collections.collections.observable.ArrayListObservable
import co.selrania.android.collections.collections.observable.CursorCollection
import com.briterio.base.Configuration
import com.briterio.base.ConfigurationProvider
import com.briterio.base.CoreApp
import com.briterio.base.model.provider.DataProviders
import com.briterio.lineup.R
import com.briterio.performers.model.database.entity.Performance
import com.briterio.performers.view.ArtistView
import com.briterio.performers.view.ArtistViewData
import com.briterio.performers.view.ArtistViewPerformanceData
import dev.chrisbanes.insetter.Insetter
import jp.wasabeef.recyclerview.animators.SlideInDownAnimator

class PerformanceLineupView : RecyclerView, BindableRecycleViewAdapter.ItemClickListener {

    private var mAdapter: BindableRecycleViewAdapter<ArtistViewData>? = null
    private var mLayoutManager: GridLayoutManager? = null

    /**
     * Property initializers run after the super call but before either constructor's body, so init
     * can already read the span settings from this.
     */
    val config: Configuration =
        DataProviders.from(context).get(ConfigurationProvider::class.java).configuration

    var collection: CursorCollection<Performance>? = null
        private set
    private var showStages: Boolean = true

    /**
     * Returns the grid manager with its concrete type, so callers need no cast.
     */
    override fun getLayoutManager(): GridLayoutManager? {
        return mLayoutManager
    }

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // Allow vertical padding
        clipToPadding = false

        // The first position uses headerSpan and every other position uses itemSpan; for example,
        // with totalSpan 6, headerSpan 6 and itemSpan 2, the header fills a row and the items sit
        // three per row.
        mLayoutManager = GridLayoutManager(context, config.lineupStyle.totalSpan).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position == 0) config.lineupStyle.headerSpan else config.lineupStyle.itemSpan
                }
            }
        }

        layoutManager = mLayoutManager
        itemAnimator = SlideInDownAnimator()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Padding is rebuilt from the padding captured when the listener was attached, so
            // repeated inset passes do not add up; an initial 16 plus a 48 inset gives 64 each
            // time.
            Insetter.setOnApplyInsetsListener(this) { _, insets, initialState ->
                setPadding(
                    paddingLeft,
                    paddingTop,
                    paddingRight,
                    insets.systemWindowInsetBottom + initialState.paddings.bottom
                )
            }
            // Requests an inset pass so the listener runs even if insets were already dispatched.
            requestApplyInsets()
        }
    }


    /**
     * Each call builds a fresh adapter from a list filled once here, so later cursor changes only
     * show after calling this again.
     */
    fun setCollection(collection: CursorCollection<Performance>, showStages: Boolean) {
        this.collection = collection
        this.showStages = showStages

        mAdapter = PerformanceLineupAdapter(
            showStages,
            context,
            R.layout.performers_view_stagedetail_artist,
            ArrayListObservable((0 until collection.size()).mapNotNull { collection.getItem(it) }
                .map { ArtistViewPerformanceData(it) })
        ).also {
            it.setItemClickListener(this)
            adapter = it
        }
    }

    /**
     * Clicks on anything other than an ArtistView are ignored.
     */
    override fun onItemClicked(`object`: Any, position: Int) {
        if (`object` is ArtistView) {
            // Shared element transition options
            val activityOptions: Bundle? =
                if (context is Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val artistPhoto =
                        Pair.create<View, String>(
                            `object`,
                            "artistview"
                        )

                    // When the view has a favorite button, both views take part in the
                    // shared-element transition; otherwise only the artist view does.
                    `object`.favoriteBtn?.let {
                        val favoriteBtn =
                            Pair.create<View, String>(
                                it,
                                "favoritebutton"
                            )

                        ActivityOptions.makeSceneTransitionAnimation(
                            context as Activity,
                            artistPhoto,
                            favoriteBtn
                        ).toBundle()
                    } ?: ActivityOptions.makeSceneTransitionAnimation(
                        context as Activity,
                        artistPhoto
                    ).toBundle()
                } else {
                    // Without an Activity context, or below Lollipop, the artist page opens
                    // without a transition.
                    null
                }

            val app = CoreApp.from(context)
            // Requires setCollection to have run and the position to hold an item, or the non-null
            // assertions throw.
            val performance = collection!!.getItem(position)!!
            // For artist_id 42 and id 7 this builds path artists/42 with tracking=lineup and
            // tracking.id=7.
            val uri: Uri = app.uriBuilder
                .setPath("artists/${performance.artist_id}")
                .setParam("tracking", "lineup")
                .setParam("tracking.id", performance.id.toString())
                .build()
            app.open(context, uri, activityOptions)
        }
    }
}
