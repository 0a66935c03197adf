package com.briterio.musicplayer.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.briterio.base.model.provider.DataProviders
import com.briterio.musicplayer.R
import com.briterio.musicplayer.player.presenters.BaseMusicPlayerServicePresenter
import com.briterio.musicplayer.player.presenters.FeedMusicPlayerServicePresenter
import com.briterio.musicplayer.streaming.presenters.MusicStreamPlayerServicePresenter
import com.briterio.playlist.model.provider.PlaylistDataProvider

/**
 * ## Overview
 * Displays the featured playlist either as a live music stream or as a
 * music playlist, depending on the playlist's streaming service.
 *
 */
class FeedWidgetView : FrameLayout {

    /**
     * Each FeedWidgetView has its own presenter, kept after stop, so a later start can reuse it and
     * stopping one widget stops no other.
     */
    private var playerPresenter: BaseMusicPlayerServicePresenter? = null

    // region Members

    private var mPlayerView: BasePlayerView? = null

    // endregion Members
    // region Helpers

    private fun getPlaylistDataProvider(): PlaylistDataProvider? =
            context?.let { DataProviders.from(it)[PlaylistDataProvider::class.java] }

    // endregion Helpers
    // region View creation

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        mPlayerView = findViewById(R.id.player)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startUpPresenter()
    }

    private fun startUpPresenter() {

        // Nothing starts without a featured playlist or a context.
        val playlist = getPlaylistDataProvider()?.getFeaturedPlaylist() ?: return
        val context = getContext() ?: return

        // The presenter is replaced only when its type doesn't match the service. "stream" needs
        // the stream presenter, and any other value needs the feed presenter.
        playerPresenter = when {
            // Create new stream presenter
            playlist.streamingService == "stream" &&
                    playerPresenter !is MusicStreamPlayerServicePresenter -> MusicStreamPlayerServicePresenter()
            // Create new playlist presenter
            playlist.streamingService != "stream" &&
                    playerPresenter !is FeedMusicPlayerServicePresenter -> FeedMusicPlayerServicePresenter()
            // Keep existing presenter
            else -> playerPresenter
        }
        playerPresenter?.let { presenter ->
            presenter.onCreate(context)
            presenter.onTakeView(mPlayerView)

            // The stream presenter is given the playlist id. The feed presenter gets null.
            if (presenter is MusicStreamPlayerServicePresenter) {
                presenter.setPlaylistId(playlist.id)
            } else if (presenter is FeedMusicPlayerServicePresenter) {
                presenter.setPlaylistId(null)
            }

            // Asks for the current data right away so the player view is filled on start.
            presenter.notifyDataChanged()
        }
    }

    private fun shutdownPresenter() {
        playerPresenter?.onStop()
    }

    override fun onDetachedFromWindow() {
        shutdownPresenter()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            startUpPresenter()
        } else {
            shutdownPresenter()
        }
    }

    // endregion View creation

}
