/*
 * Adapts Firebase Crashlytics to CrashLoggingService. start creates the default FirebaseApp when
 * none exists and turns collection on. The other calls go straight to the Crashlytics instance,
 * which needs that FirebaseApp to exist.
 */
package co.selrania.android.serviceprovider.firebase.crashlytics

import android.content.Context
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Crash logging through Firebase Crashlytics. The Firebase settings (google_app_id and the others)
 * are string resources of the app.
 */
class FirebaseCrashlyticsService(context: Context) : CrashLoggingService {

    /**
     * Keeps the application context rather than the one passed in, so an activity is not held for
     * the life of the service.
     */
    private val context: Context = context.applicationContext

    /**
     * Fetched on each access rather than stored, so no instance is requested at construction,
     * before start has set up Firebase.
     */
    private val crashlytics: FirebaseCrashlytics
        get() = FirebaseCrashlytics.getInstance()

    override fun start() {
        // Checks first because initialising a second default FirebaseApp throws.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }
        crashlytics.setCrashlyticsCollectionEnabled(true)
    }

    override fun set(key: String, value: String) = crashlytics.setCustomKey(key, value)

    override fun logException(throwable: Throwable) = crashlytics.recordException(throwable)

    override fun log(message: String) = crashlytics.log(message)
}
