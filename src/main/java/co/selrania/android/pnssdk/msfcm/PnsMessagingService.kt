/*
 * Bridges Firebase Cloud Messaging callbacks to MSPushes. Each received message's data map is
 * wrapped in a PnsMessage, and each new token is passed on; nothing else happens here.
 */
package co.selrania.android.pnssdk.msfcm

import co.selrania.android.mobileservices.pushes.MSPushes
import co.selrania.android.pnssdk.PnsMessage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The Firebase messaging service: hands each message and each new token to the registered
 * push listeners.
 */
open class PnsMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Only message.data is passed on; the RemoteMessage's other fields are dropped.
        MSPushes.messageReceived(PnsMessage(message.data))
    }

    override fun onNewToken(token: String) {
        MSPushes.tokenChanged(token)
    }
}
