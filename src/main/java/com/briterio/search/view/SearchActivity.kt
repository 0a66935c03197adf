/*
 * Runs the search screen: tag chips and the query box feed text to a presenter shared by all
 * instances, and the presenter hands back result collections through the add*Results methods. Each
 * add*Results call passes its collection to SearchAdapter, which lays artists, POIs, practical
 * pages, playlists and albums end to end in that fixed order and picks a view holder per kind.
 * After each change, checkEmptyState switches between the list and an empty panel whose wording
 * depends on whether a query is typed. When started with "cx" and "cy" extras, the root view opens
 * with a circular reveal from that point, and back or up plays the reverse animation before
 * finishing; mCX and mCY hold that point, with -1 meaning no animation.
 */
package com.briterio.search.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.ButterKnife

import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.collections.collections.observable.CursorCollection
import co.selrania.android.media.graphics.ResourceUtils

import com.briterio.albums.model.entity.Album
import com.briterio.base.CoreApp
import com.briterio.base.R
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.database.DatabaseStorage
import com.briterio.base.model.model.MusicPlaylist
import com.briterio.base.util.StyleUtil
import com.briterio.base.view.CoreActivity
import com.briterio.base.view.TagsFlowLayout
import com.briterio.performers.model.database.entity.Artist
import com.briterio.pois.model.database.entity.Poi
import com.briterio.practical.model.entity.Practical
import com.briterio.search.presenter.SearchPresenter
import com.briterio.tags.entity.Tag
import com.briterio.tags.repository.TagRepository
import com.squareup.picasso.Picasso

import kotlin.math.max

/**
 * Views are looked up in onCreate, but mSearchView is only set once the options menu is built.
 * Until then, clearResults and checkEmptyState treat the screen as having no query.
 */
class SearchActivity : CoreActivity() {
    private var mRootView: View? = null
    /**
     * Stays null until onCreateOptionsMenu runs, so tag taps and clearResults do nothing with it
     * before then.
     */
    private var mSearchView: SearchView? = null

    private var listResults: RecyclerView? = null
    private var emptyContainer: View? = null
    private var mTxtEmptyTitle: TextView? = null
    private var mTxtEmptyDescription: TextView? = null
    private var mTagsFlowLayout: TagsFlowLayout? = null

    private var searchResultsTitleContainer: ViewGroup? = null

    /**
     * Replaced on every clearResults. It is null only between closeAdapter and
     * ensureAdapterCreated, and checkEmptyState dereferences it, so that order must be kept.
     */
    private var mAdapter: SearchAdapter? = null

    /**
     * Center of the reveal animation, in root view coordinates. Both stay -1 unless a reveal ran,
     * and hiding resets them, so -1 in either makes back and up behave normally.
     */
    private var mCX = -1
    private var mCY = -1


    /**
     * Views must be found before clearResults, because it swaps a new adapter into listResults and
     * then reads mAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity_search)
        injectViews()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ico_back_bidirection))

        mRootView = ButterKnife.findById<View>(this, R.id.root_view)

        val extras = intent.extras
        // The reveal runs only when both extras are present. The root is made invisible so it does
        // not show before the animation, and post defers the start until layout, when width and
        // height are known for the radius.
        if (extras != null && extras.containsKey("cx") && extras.containsKey("cy")) {
            mRootView!!.visibility = View.INVISIBLE
            mRootView!!.post { circularRevealActivity(extras.getInt("cx"), extras.getInt("cy")) }
        }

        listResults = findViewById<RecyclerView>(R.id.list_results)
        emptyContainer = findViewById<View>(R.id.emptyContainer)
        mTxtEmptyTitle = findViewById<TextView>(R.id.txtEmptyTitle)
        mTxtEmptyDescription = findViewById<TextView>(R.id.txtEmptyDescription)
        mTagsFlowLayout = findViewById<TagsFlowLayout>(R.id.searchTags)
        searchResultsTitleContainer = findViewById<ViewGroup>(R.id.search_results_title_container)
        listResults!!.layoutManager = LinearLayoutManager(this)

        // The presenter lives in the companion object and outlives this activity; this instance
        // becomes its view here, and onDestroy detaches it.
        mSearchPresenter.attachView(this)
        // Creates the first, empty adapter. Because mSearchView is still null at this point, the
        // visibility changes in clearResults are skipped.
        clearResults()

        Analytics.getAnalytics().trackSearchView()
        //Init tags
        val tagRepo = DatabaseStorage.get(this).getRepository(Tag::class.java) as TagRepository
        val tags = tagRepo.findActiveTags()

        //-- Wire up event
        mTagsFlowLayout?.onClick = { tag: Tag ->
            mSearchView?.setQuery(tag.name, true)
        }
        // A tapped tag puts its name in the query box with submit set to true, which also fires
        // onQueryTextChange and so runs the same search as typing. Taps before the menu exists do
        // nothing, because mSearchView is null.
        mTagsFlowLayout?.bind(tags)

        // With an empty adapter and no search view yet, this picks the search_empty_* prompt texts
        // and hides the list and its title.
        checkEmptyState()
    }

    /**
     * Stores the center so back and up can reverse the animation later. The radius grows from 0 to
     * the larger side over 400 ms; on a 1080 by 1920 root that is 0f to 1920f.
     */
    private fun circularRevealActivity(cx: Int, cy: Int) {
        mCX = cx
        mCY = cy
        val finalRadius = mRootView!!.width.coerceAtLeast(mRootView!!.height).toFloat()
        val circularReveal = ViewAnimationUtils.createCircularReveal(
            mRootView, cx, cy, 0f, finalRadius)
        circularReveal.duration = 400
        // make the view visible and start the animation
        mRootView!!.visibility = View.VISIBLE
        circularReveal.start()
    }

    /**
     * Shrinks the circle from the larger side down to 0. mCX and mCY are cleared before the
     * animation starts, so a second back press during it takes the plain path in onBackPressed.
     */
    private fun circularHideActivity(cx: Int, cy: Int) {
        val finalRadius = max(mRootView!!.width, mRootView!!.height).toFloat()
        // create the animator for this view (the end radius is zero)
        val circularReveal = ViewAnimationUtils.createCircularReveal(
            mRootView, cx, cy, finalRadius, 0f)
        mCX = -1
        mCY = -1
        circularReveal.duration = 400
        // start the animation
        circularReveal.start()
        // The listener is attached right after start(). Both end and cancel hide the root and call
        // onBackPressed, so the activity finishes whichever way the animation stops.
        circularReveal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // make the view invisible when the animation is done
                mRootView!!.visibility = View.GONE
                mCX = -1
                mCY = -1
                // mCX and mCY are -1 by now, so this reaches super.onBackPressed and finishes the
                // activity instead of looping back into circularHideActivity.
                this@SearchActivity.onBackPressed()
            }

            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                // make the view invisible when the animation is done
                mRootView!!.visibility = View.GONE
                mCX = -1
                mCY = -1
                this@SearchActivity.onBackPressed()
            }
        })
    }

    /**
     * The SearchView is the action view of the action_search item. Setting isIconified to false
     * opens it as a text field straight away instead of showing just an icon.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_activity_menu, menu)

        val item = menu.findItem(R.id.action_search)
        val searchView = item.actionView as SearchView
        this.mSearchView = searchView
        searchView.queryHint = getString(R.string.search_title)

        searchView.isIconified = false

        // Reads textColor from the search_searchfield_title style, with Color.WHITE passed as the
        // fallback value; the same color tints the query text and the close icon.
        val searchTextColor = StyleUtil.getColorFromStyle(
            this,
            R.style.search_searchfield_title,
            android.R.attr.textColor,
            Color.WHITE
        )
        val searchSrcText =
            searchView.findViewById<EditText>(R.id.search_src_text)
        // Either lookup can return null, and the ?. calls then leave that view's default color.
        searchSrcText?.setTextColor(searchTextColor)
        val searchCloseIcon = searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
        searchCloseIcon?.setColorFilter(searchTextColor)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every edit is forwarded at once, trimmed of characters at or below a space on both
            // ends; for example, "  rock \n" becomes "rock". Returning true marks the change as
            // handled.
            override fun onQueryTextChange(newText: String): Boolean {
                if (mSearchPresenter != null) {
                    mSearchPresenter.onQueryChanged(newText.trim { it <= ' ' })
                    return true
                }
                return true
            }

            // Returns false so the SearchView does its default submit handling; searching already
            // happens as the text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        // Closing the search box empties the results. Returning false lets the SearchView carry on
        // with its own close behavior.
        searchView.setOnCloseListener {
            clearResults()
            false
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * While a reveal center is stored, back plays the hide animation, and the animation's listener
     * calls back in here once mCX and mCY are -1. Otherwise the default back handling runs, and
     * any exception it throws is discarded.
     */
    override fun onBackPressed() {
        if (mCX != -1 && mCY != -1) {
            circularHideActivity(mCX, mCY)
            return
        } else {
            try {
                super.onBackPressed()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The up arrow mirrors back only while a reveal center is stored; otherwise the item goes to
     * the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (mCX != -1 && mCY != -1) {
                circularHideActivity(mCX, mCY)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Detaches before destruction so the shared presenter keeps no reference to this activity
        // and sends it no further results; the results shown are closed.
        mSearchPresenter.attachView(null)
        closeAdapter()
        super.onDestroy()
    }

    /**
     * Does nothing if an adapter already exists. Passing false to swapAdapter keeps the existing
     * item views, which the new adapter rebinds instead of recycling them first.
     */
    private fun ensureAdapterCreated() {
        if (mAdapter != null)
            return
        mAdapter = SearchAdapter()
        listResults!!.swapAdapter(mAdapter, false)
    }

    /**
     * Closes every collection the adapter holds and drops it, so a new adapter must be created
     * before anything reads mAdapter again.
     */
    private fun closeAdapter() {
        mAdapter?.close()
        mAdapter = null
    }

    /**
     * Starts over with a new, empty adapter. The empty panel is made visible here because the
     * empty branches of checkEmptyState set its texts but not its visibility. While mSearchView is
     * null, the views are left as they are.
     */
    fun clearResults() {
        closeAdapter()
        ensureAdapterCreated()
        if (mSearchView != null) {
            emptyContainer?.visibility = View.VISIBLE
            listResults?.visibility = View.GONE
            searchResultsTitleContainer?.visibility = View.GONE
            checkEmptyState()
        }
    }

    /**
     * Requires mAdapter to be non-null. Any item shows the list and its title; zero items pick the
     * text by query: "xyz" typed gives the search_results_empty_* texts, and an empty query gives
     * the search_empty_* prompts.
     */
    private fun checkEmptyState() {
        if (mAdapter!!.itemCount != 0) {
            emptyContainer?.visibility = View.GONE
            listResults!!.visibility = View.VISIBLE
            searchResultsTitleContainer?.visibility = View.VISIBLE
        } else {
            if (mSearchView != null && mSearchView!!.query.toString().length > 0) {
                mTxtEmptyTitle!!.setText(R.string.search_results_empty_title)
                mTxtEmptyDescription!!.setText(R.string.search_results_empty_body)
                listResults!!.visibility = View.GONE
                searchResultsTitleContainer?.visibility = View.GONE
            } else {
                mTxtEmptyTitle!!.setText(R.string.search_empty_title)
                mTxtEmptyDescription!!.setText(R.string.search_empty_body)
                listResults!!.visibility = View.GONE
                searchResultsTitleContainer?.visibility = View.GONE
            }
        }
    }


    /**
     * Called by the presenter. ensureAdapterCreated is needed because clearResults or onDestroy
     * may have dropped the adapter, and each call replaces the artist section as a whole.
     */
    fun addArtistResults(results: CursorCollection<Artist>) {
        ensureAdapterCreated()

        mAdapter!!.addArtistResults(results)
        //Need to do this everytime we finsh updating data, specially for empty state
        checkEmptyState()
    }

    fun addPoiResults(results: CursorCollection<Poi>) {
        ensureAdapterCreated()

        mAdapter!!.addPoiResults(results)
        checkEmptyState()
    }

    fun addPracticalResults(results: CursorCollection<Practical>) {
        ensureAdapterCreated()

        mAdapter!!.addPracticalResults(results)
        checkEmptyState()
    }

    fun addPlaylistsResult(playLists: CursorCollection<MusicPlaylist>) {
        ensureAdapterCreated()

        mAdapter!!.addPlaylistResults(playLists)
        checkEmptyState()
    }

    fun addAlbumsResult(albums: CursorCollection<Album>) {
        ensureAdapterCreated()

        mAdapter!!.addAlbumResults(albums)
        checkEmptyState()
    }


    /**
     * Base for all five result holders, all built from search_li_result. imgWidth is computed once
     * per holder with ScreenUtils.dp2px for 64, and the artist and POI binds pass it when asking
     * for image URLs.
     */
    open class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        protected var icon: ImageView
        protected var title: TextView
        protected var subtitle: TextView
        protected var imgWidth: Int

        init {

            icon = ButterKnife.findById<ImageView>(itemView, R.id.img_icon)
            title = ButterKnife.findById<TextView>(itemView, R.id.txt_title)
            subtitle = ButterKnife.findById<TextView>(itemView, R.id.txt_subtitle)

            imgWidth = ScreenUtils.dp2px(itemView.context, 64f).toInt()
        }
    }

    /**
     * Shows five collections as one flat list in the order artists, POIs, practical, playlists,
     * albums. A null collection counts as size 0, and positions map to a section by cumulative
     * sizes.
     */
    class SearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var mArtists: CursorCollection<Artist>? = null
        private var mPois: CursorCollection<Poi>? = null
        private var mPractical: CursorCollection<Practical>? = null
        private var mPlaylists: CursorCollection<MusicPlaylist>? = null
        private var mAlbums: CursorCollection<Album>? = null


        companion object {
            const val TYPE_ARTIST = 0
            const val TYPE_POI = 1
            const val TYPE_PRACTICAL = 2
            const val TYPE_PLAYLIST = 3
            const val TYPE_ALBUM = 4
        }


        /**
         * All kinds inflate the same row layout and differ only in how they bind. A view type that
         * none of the cases match gets a practical holder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_ARTIST -> ArtistViewHolder.Companion.from(parent.context, parent)
                TYPE_POI -> PoiViewHolder.Companion.from(parent.context, parent)
                TYPE_PRACTICAL -> PracticalViewHolder.Companion.from(parent.context, parent)
                TYPE_PLAYLIST -> PlaylistViewHolder.Companion.from(parent.context, parent)
                TYPE_ALBUM -> AlbumViewHolder.Companion.from(parent.context, parent)
                else -> PracticalViewHolder.Companion.from(parent.context, parent)
            }
        }

        /**
         * The holder's class identifies the section, and the position is shifted by the sizes of
         * all earlier sections to index into that section's collection. With 2 artists and 3 POIs,
         * position 4 binds POI index 2 and position 5 binds practical index 0. getItem must return
         * non-null.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ArtistViewHolder) {
                holder.bind(mArtists!!.getItem(position)!!)
                return
            }

            val artistsSize = if (mArtists == null) 0 else mArtists!!.size()
            if (holder is PoiViewHolder) {
                holder.bind(mPois!!.getItem(position - artistsSize)!!)
            }

            val poisSize = if (mPois == null) 0 else mPois!!.size()
            if (holder is PracticalViewHolder) {
                holder.bind(mPractical!!.getItem(position - (artistsSize + poisSize))!!)
            }

            val practicalSize = if (mPractical == null) 0 else mPractical!!.size()
            if (holder is PlaylistViewHolder) {
                holder.bind(mPlaylists!!.getItem(position - (artistsSize + poisSize + practicalSize))!!)
            }

            val playlistsSize = if (mPlaylists == null) 0 else mPlaylists!!.size()
            if (holder is AlbumViewHolder) {
                holder.bind(mAlbums!!.getItem(position - (artistsSize + poisSize + practicalSize + playlistsSize))!!)
            }
        }

        /**
         * Walks the section boundaries in order, so an empty section takes no positions. For sizes
         * 2, 3, 0, 1 and 4, positions 0–1 are artists, 2–4 are POIs, 5 is a playlist and 6–9 are
         * albums.
         */
        override fun getItemViewType(position: Int): Int {
            val artistsSize = if (mArtists == null) 0 else mArtists!!.size()
            if (position < artistsSize) {
                return TYPE_ARTIST
            }

            val poisSize = if (mPois == null) 0 else mPois!!.size()
            if (position < artistsSize + poisSize) {
                return TYPE_POI
            }

            val practicalSize = if (mPractical == null) 0 else mPractical!!.size()
            if (position < artistsSize + poisSize + practicalSize) {
                return TYPE_PRACTICAL
            }

            val playlistsSize = if (mPlaylists == null) 0 else mPlaylists!!.size()
            if (position < artistsSize + poisSize + practicalSize + playlistsSize) {
                return TYPE_PLAYLIST
            }

            val albumsSize = if (mAlbums == null) 0 else mAlbums!!.size()
            return if (position < artistsSize + poisSize + practicalSize + playlistsSize + albumsSize) {
                TYPE_ALBUM
            } else TYPE_PLAYLIST
        }

        /**
         * Returns 0 when every collection is null or empty, which checkEmptyState treats as the
         * empty state.
         */
        override fun getItemCount(): Int {
            var result = 0
            result += if (mArtists == null) 0 else mArtists!!.size()
            result += if (mPois == null) 0 else mPois!!.size()
            result += if (mPractical == null) 0 else mPractical!!.size()
            result += if (mPlaylists == null) 0 else mPlaylists!!.size()
            result += if (mAlbums == null) 0 else mAlbums!!.size()
            return result
        }

        /**
         * Any section change shifts the positions of every later section, so the whole list is
         * redrawn with notifyDataSetChanged rather than with range notifications.
         */
        fun addArtistResults(results: CursorCollection<Artist>) {
            mArtists = results
            notifyDataSetChanged()
        }

        fun addPoiResults(results: CursorCollection<Poi>) {
            mPois = results
            notifyDataSetChanged()
        }

        fun addPracticalResults(results: CursorCollection<Practical>) {
            mPractical = results
            notifyDataSetChanged()
        }

        fun addPlaylistResults(playlists: CursorCollection<MusicPlaylist>) {
            mPlaylists = playlists
            notifyDataSetChanged()
        }

        fun addAlbumResults(albums: CursorCollection<Album>) {
            mAlbums = albums
            notifyDataSetChanged()
        }

        /**
         * Closes every non-null collection. The fields keep their references afterwards, which is
         * why closeAdapter discards the adapter instead of reusing it.
         */
        fun close() {
            if (mArtists != null) {
                mArtists!!.close()
            }
            if (mPois != null) {
                mPois!!.close()
            }

            if (mPractical != null) {
                mPractical!!.close()
            }

            if (mPlaylists != null) {
                mPlaylists!!.close()
            }

            if (mAlbums != null) {
                mAlbums!!.close()
            }
        }
    }

    /**
     * The subtitle is set once in init because RecyclerView only reuses a holder for the same view
     * type, so the label always matches the kind.
     */
    class ArtistViewHolder(itemView: View) : ResultViewHolder(itemView) {
        init {
            subtitle.setText(R.string.search_item_type_artist)
        }

        /**
         * The artist's image URL is requested at imgWidth, and a missing lineup_image falls back
         * to the artist thumbnail. Any earlier load is cancelled first so a reused holder does not
         * show a stale image. The click listener is reset on each bind so it opens the current
         * artist, at path artists/<id> with tracking=search.
         */
        fun bind(artist: Artist) {
            title.text = artist.name
            val imgUrl = artist.lineup_image?.getUrl(imgWidth)

            if (imgUrl == null) {
                Picasso.get().load(R.drawable.img_thumbs_artist_big).into(this.icon)
            } else {
                Picasso.get().cancelRequest(this.icon)


                Picasso.get()
                    .load(imgUrl)
                    .placeholder(R.drawable.img_thumbs_artist_big)
                    .error(R.drawable.img_thumbs_artist_big)
                    .into(this.icon)
            }

            itemView.setOnClickListener { view: View ->
                CoreApp.from(view.context)
                    .open(view.context, CoreApp.from(view.context).uriBuilder
                        .setPath("artists/" + artist.id)
                        .setParam("tracking", "search")
                        .build())
            }
        }

        companion object {
            fun from(context: Context, parentView: ViewGroup): ArtistViewHolder {
                val view = LayoutInflater.from(context).inflate(R.layout.search_li_result, parentView, false)
                return ArtistViewHolder(view)
            }
        }
    }

    class PoiViewHolder(itemView: View) : ResultViewHolder(itemView) {
        init {
            subtitle.setText(R.string.search_item_type_poi)
        }

        /**
         * category!! requires a category reference, but what it resolves to may be null. A
         * non-empty color string is parsed with Color.parseColor, for example "#FF0000", and a
         * null category or empty color gives a transparent background.
         */
        fun bind(poi: Poi) {
            title.text = poi.name
            val category = poi.category
            val poiCategory = category!!.get()
            if (poiCategory != null) {
                if (TextUtils.isEmpty(poiCategory.color)) {
                    icon.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    icon.setBackgroundColor(Color.parseColor(poiCategory.color))
                }
            } else {
                icon.setBackgroundColor(Color.TRANSPARENT)
            }
            // Cancelled before either branch below, because both set the icon and a pending load
            // from an earlier bind could overwrite it.
            Picasso.get().cancelRequest(this.icon)

            val imgs = poi.list_image
            if (imgs == null || imgs.size() == 0) {
                //If no image, default to category image
                //Search drawable
                if (poiCategory == null) {
                    icon.setImageDrawable(null)
                } else {
                    // With no images, a drawable is looked up by name; a fixed_id of 12 gives
                    // "img_thumbs_poi_12_big". ResourceUtils returning 0 is treated as not found,
                    // and the icon is cleared.
                    val fixedId = poiCategory.fixed_id
                    val id: Int = ResourceUtils.getDrawableId(itemView.context, "img_thumbs_poi_" + fixedId + "_big")
                    if (id == 0) {
                        icon.setImageDrawable(null)
                    } else {
                        this.icon.setImageResource(id)
                    }
                }
            } else {
                val imgUrl = imgs.getUrl(imgWidth)
                Picasso.get().load(imgUrl).into(this.icon)
            }

            // Opens the POI on the dynamic map with a null third argument and, unlike artist,
            // playlist and album rows, no tracking parameter.
            itemView.setOnClickListener { view: View ->
                val coreApp = CoreApp.from(view.context)
                coreApp.open(
                    view.context,
                    coreApp.uriBuilder.setPath("dynamicmap/poi/" + poi.id).build(),
                    null
                )
            }
        }

        companion object {
            fun from(context: Context, parentView: ViewGroup): PoiViewHolder {
                val view = LayoutInflater.from(context).inflate(R.layout.search_li_result, parentView, false)
                return PoiViewHolder(view)
            }
        }
    }

    class PracticalViewHolder(itemView: View) : ResultViewHolder(itemView) {
        init {
            subtitle.setText(R.string.search_item_type_page)
        }

        /**
         * The icon is always the same local drawable. Because this view type never starts a
         * network load, there is no pending request to cancel.
         */
        fun bind(practical: Practical) {
            title.text = practical.title
            icon.setImageResource(R.drawable.img_thumbs_practical_small)
            itemView.setOnClickListener { view: View ->
                val coreApp = CoreApp.from(view.context)
                coreApp.open(
                    view.context,
                    coreApp.uriBuilder.setPath("practical/" + practical.id).build(),
                    null
                )
            }
        }

        companion object {
            fun from(context: Context, parentView: ViewGroup): PracticalViewHolder {
                val view = LayoutInflater.from(context).inflate(R.layout.search_li_result, parentView, false)
                return PracticalViewHolder(view)
            }
        }
    }

    class PlaylistViewHolder(itemView: View) : ResultViewHolder(itemView) {
        init {
            subtitle.setText(R.string.search_item_type_playlist)
        }

        /**
         * image_300 is used as given, with no width passed, and ico_menu_radio serves as the
         * fallback, placeholder and error image.
         */
        fun bind(playlist: MusicPlaylist) {
            title.text = playlist.title
            val imgUrl = playlist.image_300

            if (imgUrl == null) {
                Picasso.get().load(R.drawable.ico_menu_radio).into(this.icon)
            } else {
                Picasso.get().cancelRequest(this.icon)

                Picasso.get().load(imgUrl)
                    .placeholder(R.drawable.ico_menu_radio)
                    .error(R.drawable.ico_menu_radio)
                    .into(this.icon)
            }

            itemView.setOnClickListener { view: View ->
                CoreApp.from(view.context)
                    .open(view.context, CoreApp.from(view.context).uriBuilder
                        .setPath("playlists/" + playlist.id)
                        .setParam("tracking", "search")
                        .build())
            }
        }

        companion object {
            fun from(context: Context, parentView: ViewGroup): PlaylistViewHolder {
                val view = LayoutInflater.from(context).inflate(R.layout.search_li_result, parentView, false)
                return PlaylistViewHolder(view)
            }
        }
    }

    class AlbumViewHolder(itemView: View) : ResultViewHolder(itemView) {
        init {
            subtitle.setText(R.string.search_item_type_album)
        }

        fun bind(album: Album) {
            title.text = album.name
            // Asks for a URL sized by ScreenUtils.dp2px for 48, computed on each bind, rather than
            // using imgWidth. The cancel runs before both branches.
            val imgUrl = album.image?.getUrl(ScreenUtils.dp2px(icon.context, 48f).toInt())

            Picasso.get().cancelRequest(this.icon)
            if (imgUrl == null) {
                Picasso.get().load(R.drawable.ico_menu_radio).into(this.icon)
            } else {
                Picasso.get().load(imgUrl)
                    .placeholder(R.drawable.ico_menu_radio)
                    .error(R.drawable.ico_menu_radio)
                    .into(this.icon)
            }

            itemView.setOnClickListener { view: View ->
                CoreApp.from(view.context)
                    .open(view.context, CoreApp.from(view.context).uriBuilder
                        .setPath("albums/" + album.id)
                        .setParam("tracking", "search")
                        .build())
            }
        }

        companion object {
            fun from(context: Context, parentView: ViewGroup): AlbumViewHolder {
                val view = LayoutInflater.from(context).inflate(R.layout.search_li_result, parentView, false)
                return AlbumViewHolder(view)
            }
        }
    }

    /**
     * Created once with the companion and shared by every SearchActivity instance; that is why
     * onCreate attaches the current activity and onDestroy detaches it.
     */
    companion object {
        val mSearchPresenter = SearchPresenter()
    }
}
