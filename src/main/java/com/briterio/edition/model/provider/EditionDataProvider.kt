/*
 * Downloads the festival's edition tree, fills gaps in each child edition from its parent, caches
 * the splash, feed and static map images on disk, and stores the result in an EditionStore. sync()
 * drives the flow: it fetches the edition, prepares the children, starts the image downloads, then
 * stores the edition and broadcasts ACTION under a lock shared by all instances. Map downloads
 * broadcast MAP_ACTION separately, so map listeners use subscribeOnMap while data listeners use
 * subscribe. onCreate must run before any other member, because the service and the store are
 * late-initialised there.
 */
package com.briterio.edition.model.provider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.utils.StorageUtils
import com.briterio.base.CoreApp
import com.briterio.base.model.api.Api
import com.briterio.base.model.database.DatabaseStorage
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.edition.model.api.EditionService
import com.briterio.edition.model.database.entity.Edition
import com.briterio.edition.model.database.entity.EditionDate
import com.briterio.edition.model.database.entity.getFeedBgFile
import com.briterio.edition.model.database.entity.getFeedHeroFile
import com.briterio.edition.model.database.entity.getSplashBgFile
import java.io.File

class EditionDataProvider : DBDataProvider() {

    // =========================================================================
    // Persisted data
    // =========================================================================

    private val prefs get() = context.getSharedPreferences(javaClass.name, Context.MODE_PRIVATE)

    // =========================================================================
    // Init
    // =========================================================================

    private lateinit var mEditionService: EditionService
    private lateinit var mEditionStore: EditionStore

    /**
     * Creates the network service and the store; every other method reads these fields and fails
     * if it is called before this.
     */
    override fun onCreate(context: Context) {
        super.onCreate(context)
        mEditionService = Api.get(this.context).create(EditionService::class.java)
        mEditionStore = EditionStore(context)
    }

    // =========================================================================
    // Public API
    // =========================================================================

    val edition: Edition? get() = mEditionStore.selectedEdition

    /**
     * The full parsed tree, children included, whereas edition resolves to the selected child.
     */
    val parentEdition: Edition? get() = mEditionStore.editionData

    /**
     * Reading shouldSelectEdition can itself change and persist the selection, so this check has
     * side effects even though it looks like a plain query.
     */
    fun hasSelectedEdition(): Boolean = mEditionStore.editionData != null && !mEditionStore.shouldSelectEdition

    /**
     * Persists the choice by route identifier and points the database storage at this edition for
     * the current locale.
     */
    fun selectEdition(edition: Edition) {
        mEditionStore.selectedEdition = edition
        DatabaseStorage.select(edition, CoreApp.from(context).getCurrentLocale())
    }

    fun subscribeOnMap(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, MAP_INTENT_FILTER)
    }

    fun unsubscribeOnMap(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    fun subscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, INTENT_FILTER)
    }

    fun unsubscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    /**
     * Runs the edition request synchronously, so it blocks the calling thread; a missing body or
     * any exception ends the sync silently, without touching stored data or broadcasting.
     */
    fun sync() {
        val festivalId = Api.festival(context)
        val editionId = Api.edition(context)

        val edition = try {
            mEditionService.edition(festivalId, editionId, null).execute().body() ?: return
        } catch (e: Exception) {
            return
        }

        // Prepare children editions
        try {
            (edition.getActiveChildren(context)).filter {
                it.route_identifier != "maptest2017"
            }.forEach {
                if (it.name == null) it.name = edition.name
                if (it.year == null) it.year = edition.year
                if (it.start_date == null) it.start_date = edition.start_date
                if (it.end_date == null) it.end_date = edition.end_date
                if (it.time_zone == null) it.time_zone = edition.time_zone
                if (it.partner_uri == null) it.partner_uri = edition.partner_uri
                if (it.static_map_bg_color == null) it.static_map_bg_color = edition.static_map_bg_color
                if (it.static_map_image == null) it.static_map_image = edition.static_map_image
                if (it.playlist_uri == null) it.playlist_uri = edition.playlist_uri
                if (it.links == null) it.links = edition.links
                if (it.dates == null) it.dates = edition.dates
                if (it.edition_alias == null) it.edition_alias = edition.edition_alias
                if (it.route_identifier == null) it.route_identifier = edition.route_identifier
                syncSplashAndFeedImages(it)
                try { syncMap(it) } catch (e: Exception) {}
            }
        } catch (e: Exception) {
            return
        }

        // Pre-download images
        syncSplashAndFeedImages(edition)
        try { syncMap(edition) } catch (e: Exception) {}

        // Mark as loaded
        synchronized(editionLock) {
            mEditionStore.editionData = edition
            if (edition.children.isNullOrEmpty()) {
                selectEdition(edition)
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION))
        }
    }

    /**
     * Picks image URLs sized to the screen width and starts a plain thread that downloads each one
     * whose file is absent or empty; files that already have content are kept, and every failure
     * is swallowed without notifying anyone.
     */
    private fun syncSplashAndFeedImages(edition: Edition) {
        // Pre-download images
        val screenWidth = ScreenUtils.getWidthPx(context)
        val splashImage = edition.splash_image?.getUrl(screenWidth)
        val feedBgImage = edition.feed_background_image?.getUrl(screenWidth)
        val feedHeroImage = edition.feed_hero_image?.getUrl(screenWidth)

        val splashBgFile = edition.getSplashBgFile(context, splashImage)
        val feedBgFile = edition.getFeedBgFile(context, feedBgImage)
        val feedHeroFile = edition.getFeedHeroFile(context, feedHeroImage)

        Thread {
            try {
                if (splashImage != null && (!splashBgFile!!.exists() || splashBgFile.length() == 0L)) {
                    StorageUtils.download(splashImage, splashBgFile)
                }
                if (feedBgImage != null && (!feedBgFile!!.exists() || feedBgFile.length() == 0L)) {
                    StorageUtils.download(feedBgImage, feedBgFile)
                }
                if (feedHeroImage != null && (!feedHeroFile!!.exists() || feedHeroFile.length() == 0L)) {
                    StorageUtils.download(feedHeroImage, feedHeroFile)
                }
            } catch (e: Exception) {
            }
        }.start()
    }

    /**
     * Keeps one map image per route identifier in the external cache. With no static map image,
     * the cached file is deleted and listeners are still told that the map changed.
     */
    private fun syncMap(edition: Edition) {
        val mapFile = File("${context.externalCacheDir!!.path}/basic_map_${edition.route_identifier}.png")
        val staticMapImage = edition.static_map_image
        if (staticMapImage == null || staticMapImage.isEmpty) {
            mapFile.delete()
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(MAP_ACTION))
            CoreApp.from(context).broadcastMenuUpdate()
            return
        }

        val imageUrl = staticMapImage.getUrl(ScreenUtils.getWidthPx(context))
        // Skips the download when the file exists and the stored URL equals the one for this
        // screen width; a different width or a new image URL forces a fresh download.
        if (mapFile.exists() && TextUtils.equals(prefs.getString(hasMapKey, null), imageUrl)) {
            return
        }

        // The URL is recorded and listeners are notified only when the download reports success,
        // so a failed download is tried again on the next sync.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                if (StorageUtils.download(imageUrl!!, mapFile)) {
                    prefs.edit().putString(hasMapKey, imageUrl).apply()
                    val intent = Intent(MAP_ACTION)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    CoreApp.from(context).broadcastMenuUpdate()
                }
                return null
            }
        }.execute()
    }

    private val hasMapKey: String get() = "${HASMAP}_${edition?.route_identifier}"

    /**
     * Compares the string form of each date id with the given id, so a null id never matches, and
     * the result is null when no edition is selected.
     */
    fun findEditionDate(id: String?): EditionDate? {
        return mEditionStore.selectedEdition
            ?.dates
            ?.find { it.id.toString() == id }
    }

    companion object {
        // =========================================================================
        // Static data
        // =========================================================================

        val ACTION = EditionDataProvider::class.java.name
        val INTENT_FILTER = IntentFilter(ACTION)
        val MAP_ACTION = EditionDataProvider::class.java.name + ".map"
        val MAP_INTENT_FILTER = IntentFilter(MAP_ACTION)
        private const val HASMAP = "hasmap"
        /**
         * Held in the companion, so it serialises store updates from every provider instance.
         */
        private val editionLock = Any()
    }
}
