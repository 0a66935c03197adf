/*
 * Logging contract with three forms: an untagged message, a tagged message and a tagged throwable.
 */
package co.selrania.android.serviceprovider.core.logging

/**
 * Logs messages and errors. A tag that is not a String stands for its class's simple name.
 */
interface LoggingService {

    fun log(message: String)

    fun log(tag: Any, message: String)

    fun log(tag: Any, throwable: Throwable)
}
