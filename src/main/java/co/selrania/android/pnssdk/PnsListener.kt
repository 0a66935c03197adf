/*
 * Callback contract for push events: each token change, whose token may be null, and each incoming
 * message.
 */
package co.selrania.android.pnssdk

/** Told of each received push message and of each new push token. */
interface PnsListener {

    fun onTokenChanged(token: String?)

    fun onMessageReceived(pnsMessage: PnsMessage)
}
