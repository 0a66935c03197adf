/*
 * Screen that adds one track to a playlist the user picks. onCreate needs the "trackId" extra; it
 * shows a plain ListView and loads the user's own playlists in a background AsyncTask. A tap
 * starts a second task that adds the track to that playlist. Success shows a toast naming the
 * playlist and closes the screen; failure shows the Spotify login error popup.
 */
package com.briterio.spotify.view

import android.os.AsyncTask
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreActivity
import com.briterio.spotify.R
import com.briterio.spotify.model.playlists.SpotifyApiManager

/** Lists the user's own Spotify playlists; the one tapped gets the track (extra "trackId", a Spotify id). */
class SpotifyAddToPlaylistActivity : CoreActivity() {

    private val api get() = DataProviders.from(this).get(SpotifyApiManager::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a track there is nothing to add, so the screen closes at once.
        val trackId = intent.getStringExtra("trackId") ?: return finish()
        val list = ListView(this)
        setContentView(list)

        object : AsyncTask<Void, Void, List<Pair<String, String>>>() {
            override fun doInBackground(vararg params: Void?) = api.fetchOwnPlaylists()

            override fun onPostExecute(playlists: List<Pair<String, String>>) {
                // The names are shown while the ids stay in playlists, so a tapped position maps
                // back to its pair. Signed out or unreachable gives an empty list.
                list.adapter = ArrayAdapter(this@SpotifyAddToPlaylistActivity, android.R.layout.simple_list_item_1, playlists.map { it.second })
                list.setOnItemClickListener { _, _, position, _ -> addTo(playlists[position], trackId) }
            }
        }.execute()
    }

    private fun addTo(playlist: Pair<String, String>, trackId: String) {
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void?) = api.addTrackToPlaylist(playlist.first, trackId)

            override fun onPostExecute(added: Boolean) {
                if (added) {
                    Toast.makeText(this@SpotifyAddToPlaylistActivity, getString(R.string.spotify_add_to_playlist_done, playlist.second), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // Reached for any failed add, whether signed out, refused or unreachable.
                    SpotifyPopupMenu(this@SpotifyAddToPlaylistActivity, window.decorView).showLoginError(this@SpotifyAddToPlaylistActivity)
                }
            }
        }.execute()
    }
}
