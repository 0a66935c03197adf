/*
 * Builds views by widget name, inflating Spotify layouts through one inflater without attaching
 * them to the parent. Two names show UI directly instead: a login alert dialog and a Spotify popup
 * menu. Those two return null, so the caller gets no view back. Unknown names also return null.
 */
package com.briterio.spotify

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.briterio.base.CoreApp
import com.briterio.musicplayer.view.ArtistWidgetView
import com.briterio.spotify.view.SpotifyPopupMenu
import com.briterio.spotify.view.SpotifyRecommendationDetailView

class WidgetFactory : com.briterio.base.WidgetFactory {

    /**
     * Nothing needs preparing before build is called.
     */
    override fun init(context: Context) {
    }

    /**
     * The with block makes every inflate call below use this context's inflater. parentView
     * supplies layout params, but attachToRoot is false, so the caller must add the returned view
     * itself.
     */
    override fun build(context: Context, widget: String?, parentView: ViewGroup?, params: Bundle?): View? = with(LayoutInflater.from(context)) {

        when (widget) {

            "featuretoggle" -> {
                inflate(R.layout.spotify_btn_featuretoggle, parentView, false)
            }
            "favorites" -> {
                inflate(R.layout.spotify_view_favoriteswidget, parentView, false)
            }
            "feedwidget" -> {
                inflate(R.layout.spotify_view_feedwidget, parentView, false)
            }
            "artistrecommendationwidget" -> {
                // The layout's root must be a SpotifyRecommendationDetailView or the cast throws;
                // the artist name is null when params are missing.
                with(inflate(R.layout.spotify_view_artistrecommendation_widget, parentView, false) as SpotifyRecommendationDetailView) {
                    setSuggestionArtistName(params?.getString("artistName"))
                    this
                }
            }
            "artistwidget" -> {
                // The whole bundle, possibly null, is handed to the artist widget to read its own
                // keys.
                with(inflate(R.layout.spotify_view_artistwidget, parentView, false) as ArtistWidgetView) {
                    setParams(params)
                    this
                }
            }

            "musicpopup" -> {
                // This is the same dialog as SpotifyPopupMenu.showLoginError; OK opens the app's
                // settings path through the core URI builder.
                AlertDialog.Builder(context, R.style.AppDialog)
                        .setTitle(R.string.authenticate_spotify_alert_notify_title)
                        .setMessage(R.string.authenticate_spotify_alert_notify_body)
                        .setPositiveButton(R.string.general_alert_btn_ok, { dialogInterface, i ->
                            // Click on OK redirects to settings
                            CoreApp.from(context).open(context, CoreApp.from(context).uriBuilder.setPath("settings").build())
                        })
                        .setNegativeButton(R.string.authenticate_spotify_alert_notify_btn_cancel, null)
                        .show()

                // The dialog is already on screen, so no view is returned.
                null
            }

            "musicmoredialog" -> {
                // Without params or a parent there is nothing to read or anchor to, so nothing is
                // shown.
                if (params != null && parentView != null) {
                    // The menu anchors to the parent's more button when it has one, otherwise to
                    // the parent itself.
                    val anchor = parentView.findViewById<View>(R.id.btn_more) ?: parentView
                    SpotifyPopupMenu(context, anchor).apply {
                        artistId = params.getString("artistId")
                        artistName = params.getString("artistName")

                        trackId = params.getString("trackId")
                        trackName = params.getString("trackName")
                        // A missing key gives 0, which the menu treats as SAVE: an authenticated
                        // user sees the follow-playlist option, not create.
                        createPlaylist = params.getInt("createPlaylist", 0)

                        trackingClass = params.getString("trackingClass")
                    }.show()
                }

                null
            }


            else -> null
        }
    }
}
