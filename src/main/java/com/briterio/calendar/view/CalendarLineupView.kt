/*
 * Shows a vertical list of performances and opens the tapped performer's artist screen. Assigning
 * `collection` builds a CalendarLineupAdapter from it and from its non-null items, and registers
 * this view as the adapter's click listener. Both constructors go through init, which sets up a
 * linear layout and a slide-in item animation. From API 20 on, init also keeps the bottom padding
 * in step with the window insets. onItemClicked reads the clicked performance back from
 * `collection`, so the collection must be set before any click can arrive.
 */
package com.briterio.calendar.view

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.Pair
import android.view.View
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter
import co.selrania.android.collections.collections.observable.ArrayListObservable
import co.selrania.android.collections.collections.observable.CursorCollection
import com.briterio.base.Configuration
import com.briterio.base.ConfigurationProvider
import com.briterio.base.CoreApp
import com.briterio.base.model.provider.DataProviders
import com.briterio.calendar.R
import com.briterio.performers.model.database.entity.Performance
import com.briterio.performers.view.ArtistView
import com.briterio.performers.view.ArtistViewPerformanceData
import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.OnApplyInsetsListener
import dev.chrisbanes.insetter.ViewState
import java.text.SimpleDateFormat
import jp.wasabeef.recyclerview.animators.SlideInDownAnimator

class CalendarLineupView : RecyclerView, BindableRecycleViewAdapter.ItemClickListener {

    /**
     * Assigning null throws IllegalArgumentException from requireNotNull before the field changes.
     * Each assignment replaces the whole adapter rather than updating the old one.
     */
    var collection: CursorCollection<Performance>? = null
        set(collection) {
            requireNotNull(collection)
            field = collection

            // Only the non-null items of the collection are shown
            val children = (0 until collection.size()).mapNotNull { collection.getItem(it) }

            // Each shown performance is wrapped in an ArtistViewPerformanceData, in collection
            // order. The adapter's data list holds one entry per non-null item.
            val adapter = CalendarLineupAdapter(
                collection,
                this,
                context,
                R.layout.calendar_view_performance,
                ArrayListObservable(children.map { ArtistViewPerformanceData(it) })
            )
            // Row clicks come back to onItemClicked on this view.
            adapter.itemClickListener = this

            setAdapter(adapter)
        }

    /**
     * The pattern is chosen once, at construction, from the device's 24-hour setting. The 24-hour
     * pattern uses HH with no marker; the 12-hour pattern uses hh followed by the AM/PM marker a.
     */
    val dateFormat =
        SimpleDateFormat(
            if (DateFormat.is24HourFormat(context)) {
                "EEE, d MMM yyyy, HH:mm"
            } else {
                "EEE, d MMM yyyy, hh:mm a"
            }
        )

    /**
     * Resolved once, at construction, through the DataProviders registry for this view's context.
     */
    val config: Configuration =
        DataProviders.from(context).get(ConfigurationProvider::class.java).configuration

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // Lets rows scroll into the area under the inset padding instead of being cut off at it.
        clipToPadding = false
        layoutManager = LinearLayoutManager(context)
        itemAnimator = SlideInDownAnimator()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Insetter.setOnApplyInsetsListener(this, object : OnApplyInsetsListener {
                override fun onApplyInsets(
                    view: View,
                    insets: WindowInsetsCompat,
                    initialState: ViewState
                ) {
                    // Bottom padding is rebuilt each time from the padding the view had when the
                    // listener was attached, so repeated inset passes do not stack. For example,
                    // an initial 8px plus a 48px bottom inset gives 56px, and a later 0px inset
                    // brings it back to 8px.
                    setPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        insets.systemWindowInsetBottom + initialState.paddings.bottom
                    )
                }
            })
            // Asks for a new inset pass so the listener runs even if insets were already
            // dispatched.
            requestApplyInsets()
        }
    }

    /**
     * Acts only when the clicked object is an ArtistView; every other click is ignored.
     */
    override fun onItemClicked(obj: Any, position: Int) {
        if (obj is ArtistView) {
            // The strings are shared-element transition names, which the opened screen's matching
            // views must carry.
            val artistViewPair = Pair(obj as View, "artistview")
            var animationBundle: Bundle? = null

            // Shared element transitions need an Activity and Lollipop or newer
            if (context is Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The favorite button joins the transition only when the row has one.
                // animationBundle stays null outside an Activity or below Lollipop, and app.open
                // then receives null.
                animationBundle = if (obj.favoriteBtn != null) {
                    val pairFav = Pair(obj.favoriteBtn, "favoritebutton")
                    ActivityOptions.makeSceneTransitionAnimation(
                        context as Activity,
                        artistViewPair,
                        pairFav
                    ).toBundle()
                } else {
                    ActivityOptions.makeSceneTransitionAnimation(
                        context as Activity,
                        artistViewPair
                    ).toBundle()
                }
            }

            val app = CoreApp.from(context)
            // position indexes `collection` directly. Both `!!` operators throw if the collection
            // is unset or the item at that position is null.
            val performance = collection!!.getItem(position)
            // With artist_id 42 and id 7, the path is artists/42, tracking.id is 7 and tracking is
            // calendar.
            val uri = app.uriBuilder
                .setPath("artists/${performance!!.artist_id}")
                .setParam("tracking.id", performance.id.toString())
                .setParam("tracking", "calendar")
                .build()
            app.open(context, uri, animationBundle)
        }
    }
}
