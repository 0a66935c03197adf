/*
 * Reports whether the active network is connected, using the deprecated NetworkInfo API; no active
 * network gives false.
 */
package co.selrania.android.utils.network

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityUtils {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun hasNetworkConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
