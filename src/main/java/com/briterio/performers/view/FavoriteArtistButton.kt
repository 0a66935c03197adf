/*
 * Shows and toggles whether one artist is a favorite, as an image button bound to an Artist. bind
 * stores the artist's id and name and reads the favorite flag from FavoritesDataProvider into the
 * view's selected state. A click writes the inverted flag back and logs an add or remove event.
 * While the view is attached, a subscription to the provider's artist broadcasts reloads the flag,
 * and only then are changes of selected state animated.
 */
package com.briterio.performers.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.collections.bindable.view.IBindableView
import co.selrania.android.ui.widget.NoveImageButton
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.database.DatabaseStorage
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.util.runSelectedScaleAnimation
import com.briterio.performers.R
import com.briterio.performers.model.database.entity.Artist
import com.briterio.performers.model.database.entity.Performance
import com.briterio.performers.model.database.repository.PerformanceRepository
import com.briterio.performers.model.provider.FavoritesDataProvider

class FavoriteArtistButton : NoveImageButton, IBindableView<Artist>, View.OnClickListener {

    lateinit private var favoritesDataProvider: FavoritesDataProvider
    lateinit private var performanceRepository: PerformanceRepository

    /**
     * Zero until bind is called, so an attach before binding reads the flag for id 0.
     */
    private var artistId: Int = 0
    private var artistName: String? = null
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; it gates the scale animation
     * in setSelected.
     */
    private var allowAnimation = false



	constructor(context: Context) : super(context) { init(context, null) }
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }
	
	
	private fun init(context: Context, attrs: AttributeSet?) {

        setOnClickListener(this)

        // The 48 dp value goes through ScreenUtils.dp2px and is truncated by toInt, so a
        // fractional pixel count is rounded down.
        minimumWidth = ScreenUtils.dp2px(context, 48f).toInt()
        minimumHeight = ScreenUtils.dp2px(context, 48f).toInt()

        background = null

        favoritesDataProvider = DataProviders.from(context).get(FavoritesDataProvider::class.java)
        performanceRepository = DatabaseStorage.get(context).getRepository(Performance::class.java) as PerformanceRepository

    }


    override fun onFinishInflate() {
        super.onFinishInflate()

        // Runs only for instances inflated from XML, which get the List icon until setType is
        // called again.
        setType(Type.List)

    }

    override fun bind(artist: Artist) {

        artistId = artist.id
        artistName = artist.name

        loadFavoritedState()

    }

    fun setType(type: Type) {

        when (type) {

            Type.List -> this.setImageResource(R.drawable.ico_favorite_artist_list)
            Type.Photo -> this.setImageResource(R.drawable.ico_favorite_artist_photo)
            Type.TopBar -> this.setImageResource(R.drawable.ico_favorite_artist_topbar)

        }

    }

    fun favorite(isFavorited: Boolean) {

        favoritesDataProvider.setFavoritedArtist(artistId, isFavorited)

    }

    private fun loadFavoritedState() {

        isSelected = favoritesDataProvider.isFavoritedArtist(artistId)

    }

    override fun onClick(v: View) {

        // isSelected is not changed here; the button only shows the new flag once
        // loadFavoritedState runs again, on bind, on attach or on a provider broadcast.
        val selected = !this.isSelected

        favorite(selected)

        val artistIdStr = artistId.toString()

        if (selected)
        {
            Analytics.getAnalytics().trackArtistFavouriteAdd(artistName ?: "", artistIdStr)
        }
        else
        {
            Analytics.getAnalytics().trackArtistFavouriteRemove(artistName ?: "", artistIdStr)
        }

    }

    override fun setSelected(selected: Boolean) {

        // Animates only real changes while attached, so setting the same state, or binding while
        // detached, changes the icon without animation.
        if (allowAnimation && this.isSelected != selected) {

            this@FavoriteArtistButton.runSelectedScaleAnimation(selected)

        }

        super.setSelected(selected)

    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            loadFavoritedState()

        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        favoritesDataProvider.subscribeOnArtists(receiver)

        loadFavoritedState()

        allowAnimation = true

    }

    override fun onDetachedFromWindow() {

        // Unsubscribing here stops the receiver from reloading state while the view is detached.
        favoritesDataProvider.unsubscribe(receiver)

        super.onDetachedFromWindow()

        allowAnimation = false

    }

    enum class Type {
        List,
        Photo,
        TopBar
    }


}
