/*
 * A process-wide map from a service's Class to its single instance, filled by register and read by
 * get; the ConcurrentHashMap lets threads register and look up at the same time.
 */
package co.selrania.android.serviceprovider.core

import java.util.concurrent.ConcurrentHashMap

/**
 * The app-wide registry of services, one instance per service type. [get] gives null when no
 * instance is registered for the type.
 */
object ServiceProvider {

    private val services = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    fun <T : Any> register(service: Class<T>, instance: T) {
        // Registering the same class again replaces the earlier instance.
        services[service] = instance
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(service: Class<T>): T = services[service] as T

    /**
     * Lets Kotlin callers write get<Foo>() instead of passing Foo::class.java.
     */
    inline fun <reified T> get(): T = get(T::class.java)
}
