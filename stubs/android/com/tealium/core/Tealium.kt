// Stand-in for the Tealium Kotlin SDK core (com.tealium:kotlin-core), which is not served here:
// an instance keeps its data layer and hands each tracked event or view, with the data layer, to
// its dispatchers (the TagManagement stand-in logs them). Called members only.
package com.tealium.core

import android.app.Application
import com.tealium.dispatcher.Dispatch
import java.util.concurrent.ConcurrentHashMap

enum class Environment { DEV, QA, PROD }

enum class LogLevel { DEV, QA, PROD, SILENT }

/** Creates a collector, dispatcher or module of an instance. */
interface TealiumFactory {
    fun create(tealium: Tealium): Any
}

interface CollectorFactory : TealiumFactory
interface DispatcherFactory : TealiumFactory
interface ModuleFactory : TealiumFactory

/** The instance's dispatchers take each tracked dispatch. */
interface Dispatcher {
    fun dispatch(dispatch: Dispatch, dataLayer: Map<String, Any>)
}

object Collectors
object Dispatchers
object Modules

class TealiumConfig(
    val application: Application,
    val accountName: String,
    val profileName: String,
    val environment: Environment,
    var dataSourceId: String? = null,
    val collectors: Set<CollectorFactory> = emptySet(),
    val dispatchers: Set<DispatcherFactory> = emptySet(),
    val modules: Set<ModuleFactory> = emptySet()
) {
    var logLevel: LogLevel = LogLevel.PROD

    /** Settings of the optional modules. */
    val options = ConcurrentHashMap<String, Any>()
}

class DataLayer {
    private val values = ConcurrentHashMap<String, Any>()

    val all: Map<String, Any>
        get() = HashMap(values)

    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun remove(key: String) {
        values.remove(key)
    }
}

class Tealium private constructor(val key: String, val config: TealiumConfig) {

    val dataLayer = DataLayer()

    /** The collectors, dispatchers and modules made from the config's factories. */
    val modules: List<Any> = (config.collectors + config.dispatchers + config.modules).map { it.create(this) }

    /**
     * Collectors add no data here, and each dispatcher is called at once on the caller's thread.
     * Tealium's SDK merges collector data into each dispatch and queues it for its dispatchers.
     */
    fun track(dispatch: Dispatch) {
        val data = dataLayer.all
        modules.filterIsInstance<Dispatcher>().forEach { it.dispatch(dispatch, data) }
    }

    companion object {
        fun create(name: String, config: TealiumConfig, onReady: ((Tealium) -> Unit)? = null): Tealium {
            val tealium = Tealium(name, config)
            onReady?.invoke(tealium)
            return tealium
        }
    }
}
