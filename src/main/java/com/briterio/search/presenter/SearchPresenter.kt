/*
 * Searches five data providers for the attached screen's query and hands the results back.
 * onQueryChanged stores the newest query in a volatile field and queues a task on one background
 * thread. That task skips itself if a newer query has arrived, runs the five searches one after
 * another and posts the results to the main looper. There the results are shown only if a screen
 * is still attached and the query is still the newest; otherwise every result is closed. Passing
 * null to attachView detaches the screen, so late results are dropped.
 */
package com.briterio.search.presenter

import android.os.Handler
import android.os.Looper
import com.briterio.albums.model.provider.AlbumDataProvider
import com.briterio.base.model.provider.DataProviders
import com.briterio.performers.model.provider.ArtistDataProvider
import com.briterio.playlist.model.provider.PlaylistDataProvider
import com.briterio.pois.model.provider.PoiDataProvider
import com.briterio.practical.model.provider.PracticalDataProvider
import com.briterio.search.view.SearchActivity
import java.util.concurrent.Executors

/**
 * Searches artists, POIs, practical pages, playlists and albums for the query of the attached
 * search screen. The queries run on a background thread; their results go to the screen on the
 * main thread, unless a newer query came in meanwhile.
 */
class SearchPresenter {

    private var view: SearchActivity? = null
    /**
     * A single thread, so queued searches run strictly in order and never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written on the caller's thread and read by the background task and the posted block, which
     * compare it with the query they captured to tell whether a newer one has arrived.
     */
    @Volatile
    private var query = ""

    fun attachView(view: SearchActivity?) {
        this.view = view
    }

    /** An empty query clears the results. */
    fun onQueryChanged(query: String) {
        // Stored even when no screen is attached, so a task still pending sees that it is
        // outdated.
        this.query = query
        val view = view ?: return
        if (query.isEmpty()) {
            view.clearResults()
            return
        }
        val providers = DataProviders.from(view.applicationContext)
        executor.execute {
            // Here query is the captured argument and this.query the newest one. If the user types
            // "ab" and then "abc", the "ab" search is skipped when it has not started yet.
            if (query != this.query) return@execute
            val artists = providers.get(ArtistDataProvider::class.java).search(query)
            val pois = providers.get(PoiDataProvider::class.java).search(query)
            val practical = providers.get(PracticalDataProvider::class.java).search(query)
            val playlists = providers.get(PlaylistDataProvider::class.java).searchPlaylist(query)
            val albums = providers.get(AlbumDataProvider::class.java).searchAlbums(query)
            handler.post {
                val current = this.view
                // Checked again on the main thread, because a newer query or a detach may have
                // happened during the search. Results nobody will show are closed here.
                if (current == null || query != this.query) {
                    listOf(artists, pois, practical, playlists, albums).forEach { it.close() }
                    return@post
                }
                // Cleared first, so the five add calls build the list afresh.
                current.clearResults()
                current.addArtistResults(artists)
                current.addPoiResults(pois)
                current.addPracticalResults(practical)
                current.addPlaylistsResult(playlists)
                current.addAlbumsResult(albums)
            }
        }
    }
}
