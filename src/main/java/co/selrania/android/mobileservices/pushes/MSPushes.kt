/*
 * A single process-wide hub for push events. messageReceived and tokenChanged are called from
 * inside the module and pass each event to every registered PnsListener.
 * registerAppMessagingService switches the app's service on, and InstanceId fetches the current
 * token from Firebase Cloud Messaging.
 */
package co.selrania.android.mobileservices.pushes

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import co.selrania.android.mobileservices.core.MSCore
import co.selrania.android.pnssdk.PnsListener
import co.selrania.android.pnssdk.PnsMessage
import co.selrania.android.pnssdk.msfcm.PnsMessagingService
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Push messaging over the host's services (Firebase Cloud Messaging for Google's): the app's
 * messaging service, the push token, and the listeners that get each message and new token.
 */
object MSPushes {

    /**
     * This is a copy-on-write set: adding the same listener twice keeps one entry, and a listener
     * added during a dispatch does not get that dispatch.
     */
    private val listeners = CopyOnWriteArraySet<PnsListener>()

    /**
     * Enables the app's messaging service (declared disabled in the manifest), so that pushes
     * reach it from now on. [MSCore.init] must have run.
     */
    @JvmStatic
    fun registerAppMessagingService(service: PnsMessagingService) {
        // DONT_KILL_APP keeps the app's process running while the component state changes, and the
        // package manager keeps the enabled state across restarts.
        MSCore.context.packageManager.setComponentEnabledSetting(
            ComponentName(MSCore.context, service.javaClass),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    @JvmStatic
    fun addListener(listener: PnsListener) {
        listeners.add(listener)
    }

    internal fun messageReceived(message: PnsMessage) = listeners.forEach { it.onMessageReceived(message) }

    internal fun tokenChanged(token: String?) = listeners.forEach { it.onTokenChanged(token) }

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getInstanceId(context: Context) = InstanceId()

    class InstanceId internal constructor() {

        /** The push token of this installation, null when the host gives none. */
        suspend fun getToken(): String? = suspendCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener(Runnable::run) {
                // Runnable::run calls the listener on whatever thread finishes the task. A failed
                // or cancelled task resumes with null rather than throwing.
                continuation.resume(if (it.isSuccessful) it.result else null)
            }
        }
    }
}
