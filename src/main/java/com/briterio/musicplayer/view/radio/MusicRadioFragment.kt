/*
 * Displays the radio screen: the layout comes from a widget that CoreApp supplies, its player
 * controls and playlist view report to one MusicRadioPresenter, and on every resume a
 * FeedMusicPlayerServicePresenter is bound to the playlist id from the arguments. Tracks arrive
 * through setData and are cached in mData, so they can be applied if the view is built later.
 * onViewCreated must run before onResume, because startUpPresenter dereferences mPlayerView and
 * mPlaylistView with !!. onPause detaches the shared presenter and stops the feed presenter, and
 * onResume restarts both.
 */
package com.briterio.musicplayer.view.radio

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.model.MusicTrack
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.musicplayer.MusicPlayerFactory
import com.briterio.musicplayer.R
import com.briterio.musicplayer.model.MusicRadioPresenter
import com.briterio.musicplayer.player.presenters.FeedMusicPlayerServicePresenter
import com.briterio.musicplayer.view.BasePlayerView
import com.briterio.playlist.model.provider.PlaylistDataProvider

import dev.chrisbanes.insetter.Insetter

/**
 * Shows the radio screen
 */
class MusicRadioFragment : CoreFragment() {

    companion object {

        private const val KEY_PLAYLIST_ID = "playlist_id"

        /**
         * Returns a fragment with no arguments, so playlistId stays null. onStart then skips
         * analytics, and the toolbar title comes from the module provider or from "nav_title".
         */
        fun createForFeaturedPlaylist(context: Context): MusicRadioFragment {
            return MusicRadioFragment()
        }

        fun createForPlaylist(playlistId: String): MusicRadioFragment {
            val fragment = MusicRadioFragment()

            val args = Bundle()
            args.putString(KEY_PLAYLIST_ID, playlistId)
            fragment.arguments = args

            return fragment
        }

        /**
         * This lives in the companion object, so one presenter is shared by every
         * MusicRadioFragment instance. Only the resumed fragment is attached, through attachView
         * in onResume, and onPause detaches it with null.
         */
        private val mPresenter = MusicRadioPresenter()
    }

    /**
     * Holds the last tracks passed to setData, so they can be handed to a playlist view that is
     * created after the data arrived.
     */
    private var mData: Array<MusicTrack>? = null

    private var playlistId: String? = null

    private var mFeedPlayerPresenter: FeedMusicPlayerServicePresenter? = null

    private var mPlayerView: BasePlayerView? = null
    private var mPlaylistView: PlaylistView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        playlistId = arguments?.getString(KEY_PLAYLIST_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both the "com.briterio.musicplayer" module and the "radiowidget" name must resolve to a
        // view that holds R.id.player and R.id.playlist, because onViewCreated looks both up.
        return CoreApp.from(context!!).getWidget(context!!, "com.briterio.musicplayer", "radiowidget", null, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //-- View ------------

        val playerControls = view.findViewById<BasePlayerView>(R.id.player)
        Insetter.setOnApplyInsetsListener(view, RadioWindowInsetsListener(view))
        view.requestApplyInsets()
        playerControls.setTrackListener(mPresenter)
        mPlayerView = playerControls

        // Show the tracks of the playlist
        mPlaylistView = view.findViewById(R.id.playlist)
        mPlaylistView?.setEventsListener(mPresenter)

        // This covers data that setData received before the view existed.
        if (mData != null && mPlaylistView != null) {
            mPlaylistView!!.setData(mData!!)
        }
    }

    override fun onStart() {
        super.onStart()

        // Analytics: track the playlist detail view
        if (playlistId != null) {
            // Analytics fires only when the id resolves to a stored playlist, and a missing title
            // is sent as an empty string.
            val playlistProvider = DataProviders.from(context!!).get(PlaylistDataProvider::class.java)
            val playlist = playlistProvider.searchPlaylistById(playlistId!!)
            playlist?.let {
                Analytics.getAnalytics().trackPlaylistDetailView(it.title ?: "", it.id)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter has to start before the title update, because updateToolbarTitle reads
        // currentPlaylist from it.
        startUpPresenter()
        updateToolbarTitle()
        mPresenter.attachView(this)
    }

    override fun onPause() {
        mPresenter.attachView(null)
        shutdownPresenter()
        super.onPause()
    }

    fun setData(data: Array<MusicTrack>?) {
        mData = data
        mPlaylistView?.setData(data)
    }

    /**
     * mFeedPlayerPresenter and mPlaylistView must already exist here, which means the fragment has
     * been resumed at least once.
     */
    fun selectTrack(track: MusicTrack) {
        mFeedPlayerPresenter!!.selectedTrack = track
        mPlaylistView!!.selectedTrack = track
    }

    fun setSelectedTrack(track: MusicTrack) {
        mPlaylistView!!.selectedTrack = track
    }

    private fun startUpPresenter() {
        if (mFeedPlayerPresenter == null) {
            mFeedPlayerPresenter = FeedMusicPlayerServicePresenter()
        }
        // onCreate runs on every resume, since onPause only calls onStop and keeps the instance.
        mFeedPlayerPresenter!!.onCreate(context!!)

        if (mFeedPlayerPresenter!!.playlistId !== playlistId) {
            mFeedPlayerPresenter!!.setPlaylistId(playlistId)
            // Switching playlists drops the old highlighted track.
            mPlaylistView!!.clearSelection()
        }

        mFeedPlayerPresenter!!.setDataUpdatedListener(mPresenter)
        mFeedPlayerPresenter!!.onTakeView(mPlayerView!!)
    }

    private fun shutdownPresenter() {
        mFeedPlayerPresenter?.onStop()
    }

    private fun updateToolbarTitle() {
        // The title falls back in order. First comes the current playlist's title, used only when
        // an id is set. Next comes the MusicPlayerFactory title, then the "nav_title" argument.
        // For example, with no id and no provider the toolbar shows "nav_title".
        var title = if (playlistId != null)
            mFeedPlayerPresenter?.currentPlaylist?.title
        else
            null

        val provider = CoreApp.from(context!!).getModuleFeature("com.briterio.musicplayer", MusicPlayerFactory::class.java)
        if (title == null && provider != null) {
            title = provider.getTitle(context!!)
        }

        view?.findViewById<TextView>(R.id.txt_toolbar_title)?.let {
            it.text = title ?: arguments?.getString("nav_title")
        }

    }
}
