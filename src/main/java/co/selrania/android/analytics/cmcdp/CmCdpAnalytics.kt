/*
 * Analytics tracker that queues enabled events, stores the queue as JSON in the app files
 * directory and posts it in batches through Retrofit. load() restores the cached queue and the
 * enabled event names. setConfigProperty must set the product token and tenant id before any batch
 * is sent. track() queues an event, rewrites the cache and, with trackInstantly, sends at once.
 * Only one batch is in flight at a time; a failed batch goes back to the front of the queue.
 */
package co.selrania.android.analytics.cmcdp

import android.content.Context
import co.selrania.android.analytics.CoreTracker
import com.google.gson.Gson
import com.google.gson.internal.bind.util.ISO8601Utils
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Date
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Acts as its own Retrofit callback, so every postEvents result arrives in onResponse or
 * onFailure.
 */
class CmCdpAnalytics(private val mContext: Context, private val mDebuggable: Boolean) : CoreTracker(), Callback<Unit> {

    /**
     * TARGET tags log entries, EVENT is the only track type that queues, and the remaining keys
     * are read by setConfigProperty.
     */
    companion object {
        const val TARGET = "cmcdp"
        const val ENABLED_EVENTS = "enabledEvents"
        const val INSTANT_TRACKING = "trackInstantly"
        const val PRODUCT_TOKEN = "productToken"
        const val TENANT_ID = "tenantId"
        const val HTTP_CLIENT = "okHttpClient"
        const val EVENT = "cdp_event"

        private const val ENABLED_EVENTS_FILENAME = "cmcdp-enabled"
        private const val CACHE_FILENAME = "cmcdp-cache"
    }

    private var loaded : Boolean = false

    var productToken: String? = null
    var tenantId: String? = null

    /**
     * Events waiting to be posted; each change is followed by a rewrite of the cache file.
     */
    private var eventsToSend : MutableList<CdpEvent> = mutableListOf()
    /**
     * The batch being posted; while it is non-empty, sendEvents starts no new request.
     */
    private var eventsInTransit : MutableList<CdpEvent> = mutableListOf()

    /**
     * track queues only event names in this set, so an empty set queues nothing.
     */
    private var enabledEvents : Set<String> = setOf()

    /**
     * apiService is lazy, so a client set through HTTP_CLIENT is used only if it is set before the
     * first send.
     */
    private var okHttpClient = OkHttpClient()

    private val apiService: ICDPService by lazy {
        Retrofit.Builder()
            .baseUrl("https://api.cm.com")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ICDPService::class.java)
    }
    private val gson : Gson by lazy { Gson() }

    override fun isLoaded(): Boolean = loaded

    override fun load() {
        // The restore can send at once, which succeeds only if the token and tenant id are already
        // set.
        loadCache()
        loadEnabledEvents()
        loaded = true
    }

    @Suppress("DEPRECATION")
    private fun loadCache() {
        File(mContext.filesDir, CACHE_FILENAME).let { file ->
            if (file.exists()) {
                file.readText().let { text ->
                    if (text.isNotBlank()) {

                        // The anonymous TypeToken keeps the generic list type for Gson; a null
                        // result leaves the queue as it was.
                        object : TypeToken<MutableList<CdpEvent>>() {}.let { typeToken ->
                            gson.fromJson<MutableList<CdpEvent>>(text, typeToken.type)
                        }?.let { eventsToSend = it }
                    }
                }
                if (eventsToSend.isNotEmpty()) sendEvents()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun loadEnabledEvents() {
        // A set already supplied through setConfigProperty takes precedence over the file.
        if (enabledEvents.isNotEmpty()) return
        File(mContext.filesDir, ENABLED_EVENTS_FILENAME).let { file ->
            if (file.exists()) {
                file.readText().let { text ->
                    if (text.isNotBlank()) {

                        object : TypeToken<MutableSet<String>>() {}.let { typeToken ->
                            gson.fromJson<MutableSet<String>>(text, typeToken.type)
                        }?.let { enabledEvents = it }
                    }
                }
            }
        }
    }

    /**
     * Overwrites the file so the set survives restarts.
     */
    private fun writeEnabledEvents() {
        File(mContext.filesDir, ENABLED_EVENTS_FILENAME).let { file ->
            file.printWriter().use {
                it.write(gson.toJson(enabledEvents))
            }
        }
    }

    override fun setConfigProperty(key: String?, value: Any?) {
        when (key) {
            // A non-Boolean value falls back to true.
            INSTANT_TRACKING -> trackInstantly = value as? Boolean ?: true
            PRODUCT_TOKEN -> productToken = value as? String
            TENANT_ID -> tenantId = value as? String
            ENABLED_EVENTS -> {
                // A value that is not a Set keeps the current set, and the file is rewritten
                // either way.
                enabledEvents = value as? Set<String> ?: enabledEvents
                writeEnabledEvents()
            }
            HTTP_CLIENT -> okHttpClient = value as? OkHttpClient ?: okHttpClient
        }
    }

    /**
     * Variables are only logged, never sent.
     */
    override fun setVariable(key: String, value: Any) {
        if (isLoggingEnabled()) {
            log(TARGET, "ENVIRONMENT", mutableMapOf(key to value.toString()))
        }
    }

    /**
     * Returns this without storing the id.
     */
    override fun setHashedUserId(hashedUserId: String?) = this

    override fun trackNonFatal(throwable: Throwable) {}

    fun sendEvents() {
        // With no token or tenant id, the queue stays untouched for a later call.
        val productToken: String = productToken ?: return
        val tenantId: String = tenantId ?: return
        // Only one request runs at a time, and none without events. Events tracked meanwhile stay
        // in eventsToSend until a later send.
        if (eventsInTransit.isNotEmpty() || eventsToSend.isEmpty()) return
        // The batch is copied so that events tracked during the request go to eventsToSend, not
        // into the batch.
        eventsInTransit = eventsToSend.toMutableList()
        eventsToSend.clear()
        apiService.postEvents(
            productToken,
            tenantId,
            eventsInTransit.map { it.asApiCdpEvent() }
        ).enqueue(this)
    }

    @Suppress("DEPRECATION")
    private fun writeEventsToCache() {
        // Only eventsToSend is written, so an in-transit batch is in the file again only after a
        // failure puts it back.
        File(mContext.filesDir, CACHE_FILENAME).let { file ->
            file.printWriter().use {
                it.write(gson.toJson(eventsToSend))
            }
        }
    }

    override fun track(eventName: String, type: String, properties: Map<String, String>?) {
        // Logging happens before the enabled check, so disabled events are logged too.
        if (isLoggingEnabled()) log(TARGET, type, LinkedHashMap(properties.orEmpty()))
        if (!enabledEvents.contains(eventName)) return

        when (type) {
            // event_type_id moves out of the properties into eventId, e.g. {event_type_id=42, a=b}
            // becomes CdpEvent(now, "42", {a=b}). Null properties or a missing id return without
            // touching the cache.
            EVENT -> properties?.toMutableMap()?.let { mutableProperties ->
                eventsToSend.add(
                    CdpEvent(
                        ISO8601Utils.format(Date()),
                        mutableProperties.remove("event_type_id") ?: return,
                        mutableProperties
                    )
                )
            } ?: return
            else -> {}
        }
        writeEventsToCache()
        if (trackInstantly) sendEvents()
    }

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // A non-2xx reply puts the batch back at index 0, keeping its order ahead of newer events;
        // a 2xx reply drops it.
        if (!response.isSuccessful) {
            eventsToSend.addAll(0, eventsInTransit)
        }
        eventsInTransit.clear()
        writeEventsToCache()
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // A network or conversion failure requeues the batch the same way.
        eventsToSend.addAll(0, eventsInTransit)
        eventsInTransit.clear()
        writeEventsToCache()
    }

    var trackInstantly = true
}
