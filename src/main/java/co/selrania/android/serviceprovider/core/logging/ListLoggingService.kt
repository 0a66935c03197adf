/*
 * Fan-out logger: each log call is repeated on every added service, in the order they were added.
 */
package co.selrania.android.serviceprovider.core.logging

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands every log call on to each added service, in the order they were added.
 */
class ListLoggingService : LoggingService {

    /**
     * CopyOnWriteArrayList lets add run while another thread is in a log call; each forEach sees
     * the list as it was when it began. A service added twice logs twice.
     */
    private val services = CopyOnWriteArrayList<LoggingService>()

    fun add(service: LoggingService) {
        services.add(service)
    }

    override fun log(message: String) = services.forEach { it.log(message) }

    override fun log(tag: Any, message: String) = services.forEach { it.log(tag, message) }

    override fun log(tag: Any, throwable: Throwable) = services.forEach { it.log(tag, throwable) }
}
