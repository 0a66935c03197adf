/*
 * init must run before context or the host mode is read: it keeps the application context, sets
 * the mode by whether Firebase's class is present, and starts Firebase only when no app exists, so
 * a second init starts none.
 */
package co.selrania.android.mobileservices.core

import android.content.Context
import co.selrania.android.mobileservices.core.enums.MSHostMode
import com.google.firebase.FirebaseApp

/**
 * Picks the mobile services that this build carries and starts them: for Google's, the Firebase
 * app from the app's Firebase settings (string resources).
 */
object MSCore {

    internal lateinit var context: Context
        private set

    private var hostMode: MSHostMode? = null

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
        hostMode = if (carries("com.google.firebase.FirebaseApp")) MSHostMode.GOOGLE_SERVICES else null
        if (hostMode == MSHostMode.GOOGLE_SERVICES && FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }
    }

    /** Null when the build carries no mobile services, or before [init]. */
    @JvmStatic
    fun getServicesHostMode(): MSHostMode? = hostMode

    /**
     * Class.forName also initialises the class; only ClassNotFoundException counts as absent.
     */
    private fun carries(className: String) = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
