/*
 * Toggles whether one POI is bookmarked, storing the choice through FavoritesDataProvider, and
 * shows the stored state as the view's selected state. bind picks the POI, and loadBookmarkedState
 * reads the state back on bind, on attach, and whenever the provider's POI subscription delivers a
 * broadcast while the view is attached. Calling setTrackingInfo is optional: without a tracking
 * id, clicks are not reported to analytics.
 */
package com.briterio.pois.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.ui.widget.NoveImageButton
import com.briterio.base.R
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.performers.model.provider.FavoritesDataProvider
import com.briterio.pois.model.database.entity.Poi

/**
 * Bookmarks a point of interest. A screen that sets tracking info has the bookmark changes tracked.
 */
class BookmarkPoiButton : NoveImageButton, View.OnClickListener {

    /**
     * Set in init, so it is ready before any bind, click or attach.
     */
    private lateinit var favoritesDataProvider: FavoritesDataProvider

    /**
     * Stays 0 until bind is called.
     */
    private var poiId: Int = 0
    private var trackingName: String? = null
    private var trackingId: String? = null

    var type: Type = Type.List
        set(value) {
            field = value
            when (value) {
                Type.List -> setImageResource(R.drawable.ico_favorite_artist_list)
            }
        }

    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context) }

    private fun init(context: Context) {
        setOnClickListener(this)
        // 48dp, the common minimum touch target, converted to pixels.
        minimumWidth = ScreenUtils.dp2px(context, 48f).toInt()
        minimumHeight = ScreenUtils.dp2px(context, 48f).toInt()
        background = null
        favoritesDataProvider = DataProviders.from(context).get(FavoritesDataProvider::class.java)
        // Assigned again so that the setter runs and sets the icon, because the property
        // initializer stores the value without calling the setter.
        type = Type.List
    }

    fun bind(poi: Poi) {
        poiId = poi.id
        loadBookmarkedState()
    }

    fun setTrackingInfo(name: String?, id: String?) {
        trackingName = name
        trackingId = id
    }

    private fun loadBookmarkedState() {
        isSelected = favoritesDataProvider.isBookmarkedPoi(poiId)
    }

    override fun onClick(v: View) {
        // Inverts the state now shown. The view's selected flag is not changed here; it follows
        // loadBookmarkedState.
        val selected = !isSelected
        favoritesDataProvider.setFavoritedPoi(poiId, selected)
        // trackingName may be null; only a missing tracking id skips the analytics call.
        if (trackingId != null) {
            if (selected) {
                Analytics.getAnalytics().trackPoiBookmarkAdd(trackingName, trackingId)
            } else {
                Analytics.getAnalytics().trackPoiBookmarkRemove(trackingName, trackingId)
            }
        }
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadBookmarkedState()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        favoritesDataProvider.subscribeOnPois(receiver)
        // Reloads because the bookmark may have changed while the view was detached and
        // unsubscribed.
        loadBookmarkedState()
    }

    override fun onDetachedFromWindow() {
        favoritesDataProvider.unsubscribe(receiver)
        super.onDetachedFromWindow()
    }

    enum class Type {
        List
    }
}
