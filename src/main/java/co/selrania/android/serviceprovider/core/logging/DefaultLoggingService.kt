/*
 * Writes to Android's Log, with messages at debug level and throwables at error level; the
 * one-argument log uses the tag "App".
 */
package co.selrania.android.serviceprovider.core.logging

import android.util.Log

/**
 * Logs to the system log. With [errorsOnly], only throwables are logged.
 */
class DefaultLoggingService(private val errorsOnly: Boolean) : LoggingService {

    override fun log(message: String) = log(TAG, message)

    override fun log(tag: Any, message: String) {
        // When errorsOnly is set, debug messages are dropped; throwables are logged either way.
        if (!errorsOnly) Log.d(tagOf(tag), message)
    }

    override fun log(tag: Any, throwable: Throwable) {
        Log.e(tagOf(tag), throwable.message, throwable)
    }

    /**
     * A String tag is used as it is; any other object gives its class's simple name.
     */
    private fun tagOf(tag: Any) = tag as? String ?: tag.javaClass.simpleName

    companion object {
        private const val TAG = "App"
    }
}
