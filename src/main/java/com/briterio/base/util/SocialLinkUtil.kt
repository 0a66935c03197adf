/*
 * Turns service-specific ids into links for social, video and music services and launches them
 * with view intents. Services with a native app scheme build two intents: a deep link tried first
 * and an https page as fallback. The others build only the https page. Every path ends in
 * startActivitySafely, which tries intents in order and reports whether any one launched, so
 * callers get a Boolean instead of an exception when nothing can handle the link. @JvmStatic makes
 * each function callable from Java as a static method.
 */
package com.briterio.base.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService

object SocialLinkUtil {
    /**
     * Scheme shared by every web fallback and single web link built here.
     */
    private const val HTTPS = "https"
    /**
     * Tag for the log entry written when a link cannot be opened.
     */
    private const val TAG = "SocialLinkUtil"

    /**
     * No fallback: returns false if nothing handles this uri.
     */
    @JvmStatic
    fun openWebsite(context: Context, url: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, url)

        return startActivitySafely(context, intent)
    }

    /**
     * Parses the string and delegates, so both overloads share one launch path.
     */
    @JvmStatic
    fun openWebsite(context: Context, url: String): Boolean {
        return openWebsite(context, Uri.parse(url))
    }

    @JvmStatic
    fun openFacebookPage(context: Context, pageId: String): Boolean {
        var intentUri = Uri.Builder().scheme("fb").authority("page").path(pageId).build()
        val goToFacebook = Intent(Intent.ACTION_VIEW, intentUri)

        intentUri = Uri.Builder().scheme(HTTPS).authority("facebook.com").path(pageId).build()
        return startActivitySafely(context, goToFacebook, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openTwitterProfile(context: Context, userHandle: String): Boolean {
//        Example URI: twitter://user?screen_name=@awesome
        var intentUri = Uri.Builder().scheme("twitter")
                .authority("user")
                .appendQueryParameter("screen_name", userHandle)
                .build()
        val goToTwitter = Intent(Intent.ACTION_VIEW, intentUri)

        intentUri = Uri.Builder().scheme(HTTPS).authority("twitter.com").path(userHandle).build()
        return startActivitySafely(context, goToTwitter, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openLinkedInProfile(context: Context, profileId: String): Boolean {
        val intentUri = Uri.Builder().scheme(HTTPS).authority("linkedin.com").path("in/$profileId").build()

        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openInstagramProfile(context: Context, profileId: String): Boolean {
        val intentUri = Uri.Builder().scheme(HTTPS).authority("instagram.com").path(profileId).build()

        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openYoutubeChannel(context: Context, channelId: String): Boolean {
        // Channel ids and user names use different path prefixes, channel/ here and user/ in
        // openYoutubeUser.
        val intentUri = Uri.Builder().scheme(HTTPS).authority("youtube.com").path("channel/$channelId").build()

        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openYoutubeUser(context: Context, userId: String): Boolean {
        val intentUri = Uri.Builder().scheme(HTTPS).authority("youtube.com").path("user/$userId").build()

        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openVimeoProfile(context: Context, userId: String): Boolean {
        var intentUri = Uri.Builder().scheme("vimeo").authority("app.vimeo.com").path("users/$userId").build()
        val goToVimeo = Intent(Intent.ACTION_VIEW, intentUri)

        intentUri = Uri.Builder().scheme(HTTPS).authority("vimeo.com").path(userId).build()
        return startActivitySafely(context, goToVimeo, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openTikTokProfile(context: Context, userId: String): Boolean {
        // TikTok, SoundCloud and Instagram put the id straight after the host with no prefix.
        val intentUri = Uri.Builder().scheme(HTTPS).authority("tiktok.com").path(userId).build()
        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openSoundCloudProfile(context: Context, userId: String): Boolean {

        val intentUri = Uri.Builder().scheme(HTTPS).authority("soundcloud.com").path(userId).build()
        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openSpotifyArtistPage(context: Context, artistId: String): Boolean {
//        Spotify URI: spotify:artist:artistId
        var intentUri = Uri.parse("spotify:artist:$artistId")
        val goToSpotify = Intent(Intent.ACTION_VIEW, intentUri)
        // The referrer extra is attached only on API 17 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            goToSpotify.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.packageName))

        intentUri = Uri.Builder().scheme(HTTPS).authority("open.spotify.com").path("artist/$artistId").build()
        return startActivitySafely(context, goToSpotify, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openDeezerArtistPage(context: Context, artistId: String): Boolean {

        val intentUri = Uri.Builder().scheme(HTTPS).authority("deezer.com").path("artist/$artistId").build()
        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openAppleMusicArtistPage(context: Context, artistId: String): Boolean {

        // Apple Music, Deezer and Tidal share the artist/<id> path, each on its own host.
        val intentUri = Uri.Builder().scheme(HTTPS).authority("music.apple.com").path("artist/$artistId").build()
        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openTidalArtistPage(context: Context, artistId: String): Boolean {

        val intentUri = Uri.Builder().scheme(HTTPS).authority("listen.tidal.com").path("artist/$artistId").build()
        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }


    @JvmStatic
    fun openSnapchatProfile(context: Context, profileId: String): Boolean {
        var intentUri = Uri.Builder().scheme("snapchat")
                .authority("add")
                .path(profileId)
                .build()
        val goToSnapchat = Intent(Intent.ACTION_VIEW, intentUri)

        intentUri = Uri.Builder().scheme(HTTPS).authority("snapchat.com").path("/add/$profileId").build()
        return startActivitySafely(context, goToSnapchat, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openRedditPage(context: Context, pageId: String): Boolean {
        val intentUri = Uri.Builder().scheme(HTTPS).authority("reddit.com").path("r/$pageId").build()

        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openTwitchProfile(context: Context, profileId: String): Boolean {
        var intentUri = Uri.Builder().scheme("twitch")
                .authority(profileId)
                .build()
        val goToTwitch = Intent(Intent.ACTION_VIEW, intentUri)

        intentUri = Uri.Builder().scheme(HTTPS).authority("twitch.tv").path(profileId).build()
        return startActivitySafely(context, goToTwitch, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openAnghamiProfile(context: Context, profileId: String): Boolean {
        var intentUri = Uri.Builder().scheme("anghami")
                .authority("artist")
                .path(profileId)
                .build()
        val goToAnghami = Intent(Intent.ACTION_VIEW, intentUri)

        intentUri = Uri.Builder().scheme(HTTPS).authority("play.anghami.com").path("artist/$profileId").build()
        return startActivitySafely(context, goToAnghami, Intent(Intent.ACTION_VIEW, intentUri))
    }

    @JvmStatic
    fun openResidentAdvisorProfile(context: Context, profileId: String): Boolean {
        val intentUri = Uri.Builder().scheme(HTTPS).authority("ra.co").path("dj/$profileId").build()

        return startActivitySafely(context, Intent(Intent.ACTION_VIEW, intentUri))
    }

    /**
     * Intents are tried in argument order, and the first that starts wins. Only
     * ActivityNotFoundException is caught and logged, so other launch errors reach the caller.
     * With no intents, or when every one fails, the result is false.
     */
    private fun startActivitySafely(context: Context, vararg intents: Intent): Boolean {
        for (intent in intents) {
            try {
                context.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                ServiceProvider.get(LoggingService::class.java).log(TAG, "link couldn't be opened - $e")
            }
        }

        return false
    }
}
