/*
 * Shows a Spotify options menu for a track, an artist or a festival playlist. The menu is rebuilt
 * on each show from properties the caller sets beforehand. Every added item is mapped to an action
 * in a shared map, which the single item-click listener looks up. The playlist actions re-check
 * authentication and run the API call on an AsyncTask. They then show a success dialog or the
 * login alert that leads to settings.
 */
package com.briterio.spotify.view

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import com.briterio.base.CoreApp
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.util.openApp
import com.briterio.spotify.R
import com.briterio.spotify.model.SpotifyClient
import com.briterio.spotify.model.playlists.SpotifyApiManager

/**
 * The popup is themed through a wrapper around the caller's context; the unwrapped context is kept
 * for dialogs and starting activities.
 */
class SpotifyPopupMenu(val context: Context, anchor: View) : PopupMenu(ContextThemeWrapper(context, R.style.Theme_AppCompat_Light), anchor) {

    /**
     * Keys are the MenuItem instances created in show; the map is cleared with the menu so no old
     * item can match.
     */
    private val listeners = HashMap<MenuItem, () -> Unit>()

    var trackId: String? = null
    var trackName: String? = null

    var artistId: String? = null
    var artistName: String? = null

    /**
     * Only CREATE (1) offers creation and only NONE (-1) hides the playlist option; SAVE (0) or
     * any other value offers following.
     */
    var createPlaylist: Int = 0
    val CREATE = 1
    val SAVE = 0
    val NONE = -1

    var trackingClass: String? = null


    init {
        // Returns true when the item has an action and false otherwise, leaving the click
        // unhandled.
        setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item: MenuItem ->
            listeners[item]?.let {
                it()
                true
            } ?: false
        })
    }


    override fun show() {
        // Clearing both first stops repeated show calls from duplicating items.
        listeners.clear();
        menu.clear();

        // Save or Follow Playlist
        if (createPlaylist == NONE || !SpotifyClient.from(context).authenticator.isAuthenticated) {
            // we don't have a playlist, or we have no spotify auth
            // so don't show anything
        } else {
            // we have an authenticated user
            // we need to show the correct option
            val title = if (createPlaylist == CREATE) R.string.audioplayer_options_save_playlist else R.string.audioplayer_options_follow_playlist
            // With createPlaylist 1 the item reads "save playlist" and runs createPlaylist; with 0
            // it reads "follow playlist" and runs followPlaylist.
            val createItem = menu.add(title)
            listeners.put(createItem, {
                if (createPlaylist == CREATE) {
                    createPlaylist()
                } else {
                    followPlaylist(context)
                }
                dismiss()
            })
        }

        // Add to Playlist

        if (!TextUtils.isEmpty(trackId) && SpotifyClient.from(context).authenticator.isAuthenticated) {

            // Adding to a playlist needs both a track id and authentication; the activity receives
            // the id as the trackId extra.
            val addToPlaylistItem = menu.add(R.string.audioplayer_options_add_to_playlist)
            listeners.put(addToPlaylistItem, {
                val intent = Intent(context, SpotifyAddToPlaylistActivity::class.java)
                intent.putExtra("trackId", trackId)
                context.startActivity(intent)
                dismiss()
            })

        }

        // Opening the track needs only a non-empty id, not authentication.
        if (!TextUtils.isEmpty(trackId)) {

            val openTrackItem = menu.add(R.string.audioplayer_options_open_track)
            listeners.put(openTrackItem, {
                // Only the spotify: URI is passed here, with no https fallback.
                openInSpotify("spotify:track:" + trackId)
                dismiss()
            })
        }

        if (!TextUtils.isEmpty(artistId)) {
            val openArtistItem = menu.add(R.string.audioplayer_options_open_artist)
            listeners.put(openArtistItem, {
                openInSpotify("spotify:artist:" + artistId)
                dismiss()
            })
        }


        // The base popup is shown only after every item and its action are registered.
        super.show()
    }

    private fun openInSpotify(uri: String) {

        openApp(context,
                "com.spotify.music",
                uri);

    }




    /**
     * Authentication is checked again at click time, not only when the menu was built.
     */
    private fun followPlaylist(context: Context) {
        if (!SpotifyClient.from(context).authenticator.isAuthenticated) {
            showLoginError(context)
        } else {
            object : AsyncTask<Void, Void, Boolean>() {
                override fun doInBackground(vararg params: Void?): Boolean {
                    // A null provider and a false API result both lead to the login error dialog.
                    val api = DataProviders.from(context).get(SpotifyApiManager::class.java)
                    return api?.followFestivalPlaylist() ?: false
                }

                /**
                 * onPostExecute runs on the main thread, so the dialogs can be shown from here.
                 */
                override fun onPostExecute(result: Boolean) {
                    if (result) {
                        showFollowSuccess(context)
                    } else {
                        showLoginError(context)
                    }
                }

            }.execute()
        }
    }

    /**
     * Works like followPlaylist but calls the create API, uses the menu's own context and shows
     * the created dialog.
     */
    private fun createPlaylist() {
        if (!SpotifyClient.from(context).authenticator.isAuthenticated) {
            showLoginError(context)
        } else {
            object : AsyncTask<Void, Void, Boolean>() {
                override fun doInBackground(vararg params: Void?): Boolean {
                    val api = DataProviders.from(context).get(SpotifyApiManager::class.java)
                    return api?.createFestivalPlaylist() ?: false
                }

                override fun onPostExecute(result: Boolean) {
                    if (result) {
                        showCreateSuccess();
                    } else {
                        showLoginError(context)
                    }
                }

            }.execute()
        }
    }


    /**
     * OK opens the settings path through the core app; cancel only closes the dialog.
     */
    fun showLoginError(context: Context) {
        AlertDialog.Builder(context, R.style.AppDialog)
                .setTitle(R.string.authenticate_spotify_alert_notify_title)
                .setMessage(R.string.authenticate_spotify_alert_notify_body)
                .setPositiveButton(R.string.general_alert_btn_ok, { dialogInterface, i ->
                    // Click on OK redirects to settings
                    CoreApp.from(context).open(context, CoreApp.from(context).uriBuilder.setPath("settings").build())
                })
                .setNegativeButton(R.string.authenticate_spotify_alert_notify_btn_cancel, null)
                .show()
    }

    /**
     * The single button only dismisses the dialog.
     */
    fun showFollowSuccess(context: Context) {
        // Dialog
        AlertDialog.Builder(context, R.style.AppDialog)
                .setTitle(R.string.playlists_alert_playlist_spotify_followed_title)
                .setMessage(R.string.playlists_alert_playlist_spotify_followed_body)
                .setPositiveButton(R.string.playlists_alert_playlist_spotify_followed_btn_ok, null)
                .show()
    }


    /**
     * Shown only after the create API call returned true.
     */
    private fun showCreateSuccess() {
        // Dialog
         AlertDialog.Builder(context, R.style.AppDialog)
            .setTitle(R.string.favourites_artists_alert_playlist_spotify_created_title)
            .setMessage(R.string.favourites_artists_alert_playlist_spotify_created_body)
            .setPositiveButton(R.string.favourites_artists_alert_playlist_spotify_created_btn_ok, null)
            .show();
    }

}
