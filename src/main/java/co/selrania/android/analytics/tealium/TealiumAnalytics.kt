/*
 * Wraps a Tealium instance behind the CoreTracker interface. Configuration arrives first through
 * setConfigProperty, and load builds a TealiumConfig from those stored values, so account,
 * profile, environment and instance must all be set before load. Once load has run, the data-layer
 * setters and track pass their data to the created instance; calling them before load throws a
 * NullPointerException. When logging is enabled, track also logs the properties together with the
 * current data layer before sending an event or a view.
 */
package co.selrania.android.analytics.tealium

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import co.selrania.android.analytics.CoreTracker

import com.tealium.adidentifier.AdIdentifier
import com.tealium.core.CollectorFactory
import com.tealium.core.Collectors
import com.tealium.core.DispatcherFactory
import com.tealium.core.Dispatchers
import com.tealium.core.Environment
import com.tealium.core.LogLevel
import com.tealium.core.ModuleFactory
import com.tealium.core.Modules
import com.tealium.core.Tealium
import com.tealium.core.TealiumConfig
import com.tealium.dispatcher.TealiumEvent
import com.tealium.dispatcher.TealiumView
import com.tealium.lifecycle.Lifecycle
import com.tealium.lifecycle.isAutoTrackingEnabled
import com.tealium.location.Location
import com.tealium.location.LocationManager
import com.tealium.location.location
import com.tealium.remotecommanddispatcher.RemoteCommands
import com.tealium.remotecommanddispatcher.remoteCommands
import com.tealium.remotecommands.RemoteCommand
import com.tealium.tagmanagementdispatcher.TagManagement

class TealiumAnalytics(
    private val mContext: Context,
    private val mDebuggable: Boolean
) : CoreTracker() {

    /**
     * Stays null until load assigns it, and isLoaded reports exactly this.
     */
    private var mTracker: Tealium? = null
    private var mAccountName: String? = null
    private var mProfileName: String? = null
    private var mInstanceName: String? = null
    private var mEnvironment: Environment? = null

    @Retention(
        AnnotationRetention.RUNTIME
    )
    annotation class Type {
        companion object {
            const val EVENT = "event"
            const val VIEW = "view"
            const val ENVIRONMENT = "environment"
        }
    }

    /**
     * Added to the remote commands inside the create callback; when invoked it only logs the
     * payload and command id.
     */
    val localJsonCommand: RemoteCommand = object : RemoteCommand("id", "description") {
        override fun onInvoke(response: Response) {
            Log.d(
                "Tealium-1.5.0", "Received payload: "
                        + response.requestPayload.toString() + " for Command Id: "
                        + response.commandId
            )
        }
    }

    /**
     * Unknown keys are ignored. Account, profile and instance are kept in their toString form.
     */
    override fun setConfigProperty(key: String, value: Any) {
        if (key == "account") {
            mAccountName = value.toString()
        } else if (key == "profile") {
            mProfileName = value.toString()
        } else if (key == "instance") {
            mInstanceName = value.toString()
        } else if (key == "environment") {
            // The value must already be an Environment instance for this cast to succeed.
            mEnvironment = value as Environment
        }
    }

    override fun isLoaded(): Boolean {
        return mTracker != null
    }

    override fun load() {
        val collectors = hashSetOf<CollectorFactory>(
            Collectors.Location
        )

        val dispatchers = hashSetOf<DispatcherFactory>(
            Dispatchers.TagManagement,
            Dispatchers.RemoteCommands
        )

        val modules = hashSetOf<ModuleFactory>(
            Modules.AdIdentifier,
            Lifecycle
        )

        // Each !! here throws if its setConfigProperty call was skipped; the instance name is
        // needed again at create.
        val config = TealiumConfig(
            mContext.applicationContext as Application,
            mAccountName!!,
            mProfileName!!,
            mEnvironment!!,
            collectors = collectors,
            dispatchers = dispatchers,
            modules = modules
        )

        config.dataSourceId = mInstanceName

        if (mDebuggable) {
            config.logLevel = LogLevel.DEV
        } else {
            config.logLevel = LogLevel.PROD
        }

        config.isAutoTrackingEnabled = true

        // The callback receives the new instance, registers the local command, and posts location
        // tracking to the main looper.
        mTracker = Tealium.create(
            mInstanceName!!,
            config
        ) { tealium ->
            tealium.remoteCommands?.add(localJsonCommand)

            // location tracking is started on the main thread
            Handler(Looper.getMainLooper()).post {
                val locationManager: LocationManager? = tealium.location
                locationManager?.startLocationTracking(true, 60_000)
            }
        }
    }

    /**
     * A null id removes the key, so the data layer holds no stale value; returning this allows
     * chained calls.
     */
    override fun setHashedUserId(hashedUserId: String?): TealiumAnalytics {
        if (hashedUserId != null)
            mTracker!!.dataLayer.putString("hasheduserid", hashedUserId)
        else
            mTracker!!.dataLayer.remove("hasheduserid")
        return this
    }

    /**
     * Follows the same put-or-remove rule as setHashedUserId under the key "language".
     */
    fun setLanguage(lang: String?): TealiumAnalytics {
        if (lang != null)
            mTracker!!.dataLayer.putString("language", lang)
        else
            mTracker!!.dataLayer.remove("language")
        return this
    }

    /**
     * The value is stored in the data layer in its toString form, and the log entry is tagged
     * ENVIRONMENT.
     */
    override fun setVariable(key: String, value: Any) {
        if (isLoggingEnabled) {
            val logMap: MutableMap<String, String> = mutableMapOf(Pair(key, value.toString()))
            log(TARGET, Type.ENVIRONMENT, logMap)
        }

        mTracker!!.dataLayer.putString(key, value.toString())
    }

    override fun track(
        eventName: String,
        @Type type: String,
        properties: Map<String, String>?
    ) {
        if (isLoggingEnabled) {
            // Starts the log map from a mutable copy of the properties; data-layer entries are
            // then added with a "cd " prefix, so key language becomes "cd language".
            val logMap = mutableMapOf(*properties.orEmpty().toList().toTypedArray())
            for ((key, value) in mTracker!!.dataLayer.all) {
                logMap["cd $key"] = value.toString()
            }
            log(TARGET, type, logMap)
        }

        // Any other type, including ENVIRONMENT, is logged but never sent.
        if (type == Type.EVENT) {
            if (properties?.containsKey(KEY_EVENT_TITLE) == true)
                // The event name comes from event_title, and the full properties map, title
                // included, is sent as the event data.
                mTracker!!.track(TealiumEvent(properties[KEY_EVENT_TITLE] ?: "", properties))
            else
                mTracker!!.track(TealiumEvent("", properties))
        } else if (type == Type.VIEW) {
            // Without view_title the view is sent with an empty name.
            if (properties?.containsKey(KEY_VIEW_TITLE) == true)
                mTracker!!.track(TealiumView(properties[KEY_VIEW_TITLE]!!, properties))
            else
                mTracker!!.track(TealiumView("", properties))
        }
    }

    /**
     * Intentionally left empty here: throwables passed to this method are not reported.
     */
    override fun trackNonFatal(throwable: Throwable) {
    }

    companion object {

        /**
         * Passed to log so that entries from this tracker are tagged with "tealium".
         */
        const val TARGET = "tealium"

        private const val KEY_EVENT_TITLE = "event_title"
        private const val KEY_VIEW_TITLE = "view_title"
    }
}
