/*
 * Contract for a crash reporter: start it, then attach string key/value pairs, record handled
 * throwables and add text log lines.
 */
package co.selrania.android.serviceprovider.core.crashlogging

/**
 * Reports crashes and handled exceptions, with custom keys and breadcrumb messages.
 */
interface CrashLoggingService {

    fun start()

    fun set(key: String, value: String)

    fun logException(throwable: Throwable)

    fun log(message: String)
}
