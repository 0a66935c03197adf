/*
 * Carries a playlist between the API's JSON and the stored MusicPlaylist. Gson fills it from a
 * response, and fromMusicPlaylist rebuilds it from a stored row and its tracks. Every constructor
 * parameter has a default, so Kotlin also generates a no-argument constructor and Gson leaves a
 * missing key at its default.
 */
package com.briterio.playlist.model.api

import com.briterio.base.model.model.MusicPlaylist
import com.briterio.base.model.model.MusicTrack
import com.briterio.edition.model.database.entity.Tags
import com.google.gson.annotations.SerializedName

/** A playlist as the API serves it, with its tracks; stored as a [MusicPlaylist] and its [MusicTrack]s. */
data class Playlist(
    var id: Int? = null,
    @SerializedName("external_playlist_id") var externalPlaylistId: String? = null,
    var title: String? = null,
    var subtitle: String? = null,
    var published: Boolean = false,
    var featured: Boolean = false,
    @SerializedName("show_in_playlists") var showInPlaylists: Boolean = false,
    var priority: Int = 0,
    @SerializedName("streaming_service") var streamingService: String? = null,
    @SerializedName("playlist_uri") var playlistUri: String? = null,
    var image: Image? = null,
    @SerializedName("player_background_image") var playerBackgroundImage: BackgroundImage? = null,
    @SerializedName("player_icon_image") var playerIconImage: IconImage? = null,
    var tags: Tags? = null,
    var tracks: List<MusicTrack> = emptyList()
) {
    /**
     * The backticked names are the JSON keys as they stand.
     */
    data class Image(var `100`: String? = null, var `300`: String? = null, var `640`: String? = null)

    data class BackgroundImage(var `720`: String? = null, var `1080`: String? = null, var `1500`: String? = null) {
        /**
         * The first one set, from `1500` down: with `1500` null and `1080` set, the result is
         * `1080`.
         */
        val highest: String? get() = `1500` ?: `1080` ?: `720`
    }

    data class IconImage(var `50`: String? = null, var `75`: String? = null, var `100`: String? = null) {
        /**
         * Same fallback order: `100`, then `75`, then `50`.
         */
        val highest: String? get() = `100` ?: `75` ?: `50`
    }

    /**
     * Both converters copy the fields one for one. An internalPlaylistId of "12" becomes id 12 and
     * a non-numeric one becomes null; tags is not copied and stays null.
     */
    companion object {
        /**
         * JvmStatic lets Java call Playlist.fromMusicPlaylist directly; this form gives an empty
         * track list.
         */
        @JvmStatic
        fun fromMusicPlaylist(playlist: MusicPlaylist): Playlist = fromMusicPlaylist(playlist, emptyList())

        /** The stored playlist back in the API's form (its id a number when the stored one is), with [tracks]. */
        @JvmStatic
        fun fromMusicPlaylist(playlist: MusicPlaylist, tracks: List<MusicTrack>): Playlist = Playlist(
            id = playlist.internalPlaylistId.toIntOrNull(),
            externalPlaylistId = playlist.externalPlaylistId,
            title = playlist.title,
            subtitle = playlist.subtitle,
            published = playlist.published,
            featured = playlist.featured,
            showInPlaylists = playlist.showInPlaylists,
            priority = playlist.priority,
            streamingService = playlist.streamingService,
            playlistUri = playlist.playlistUri,
            image = Image(playlist.image_100, playlist.image_300, playlist.image_640),
            playerBackgroundImage = BackgroundImage(playlist.pl_bg_img_720, playlist.pl_bg_img_1080, playlist.pl_bg_img_1500),
            playerIconImage = IconImage(playlist.pl_ico_img_50, playlist.pl_ico_img_75, playlist.pl_ico_img_100),
            tracks = tracks
        )
    }
}
