/*
 * Counts started activities in one lifecycle callback registered in onCreate, and runs the version
 * check at most once, from whichever comes first of the main-looper post and the first created
 * activity. The counter and flags change only on the main thread, in that post and in the
 * lifecycle callbacks.
 */
package co.selrania.android.application.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat

/**
 * Base application that turns the activity lifecycle into app-level hooks: [onCreateWithUi] once,
 * when the first activity starts; [onAppEnterForeground] and [onAppLeaveForeground] as the app's
 * started activities go from none to some and back; [onUpgrade] when the version code stored at
 * the last start differs from the current one (a first start counts as an upgrade from 0).
 */
abstract class Application : android.app.Application() {

    /**
     * Started minus stopped activities; 0 means no activity is visible.
     */
    private var startedActivities = 0
    private var uiCreated = false
    /**
     * Guards checkUpgrade, which is reached from two paths, so onUpgrade runs at most once per
     * process.
     */
    private var upgradeChecked = false
    /**
     * Taken from the last stopped activity and cleared at the next start. Rotation with one
     * activity: the stop leaves 0 but the flag is true, so no leave; the restart makes 1 with the
     * flag still true, so no enter.
     */
    private var changingConfigurations = false

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(Lifecycle())
        // Posted, so the check runs once the whole onCreate chain of the subclasses has run.
        Handler(Looper.getMainLooper()).post { checkUpgrade() }
    }

    protected open fun onCreateWithUi() {}

    protected open fun onAppEnterForeground() {}

    protected open fun onAppLeaveForeground() {}

    protected open fun onUpgrade(oldVersion: Int, newVersion: Int) {}

    /**
     * A missing stored code reads as 0. onUpgrade runs before the new code is written, so if it
     * throws, the old code stays and the next start retries; e.g. stored 12 and current 13 call
     * onUpgrade(12, 13), then 13 is stored.
     */
    private fun checkUpgrade() {
        if (upgradeChecked) return
        upgradeChecked = true
        // toInt keeps the low 32 bits of the long version code, which hold the plain versionCode.
        val current = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getInt(KEY_VERSION_CODE, 0)
        if (stored != current) {
            onUpgrade(stored, current)
            prefs.edit().putInt(KEY_VERSION_CODE, current).apply()
        }
    }

    private inner class Lifecycle : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // An activity may be created before the posted check has run.
            checkUpgrade()
        }

        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            if (!uiCreated) {
                uiCreated = true
                // Runs before the first onAppEnterForeground, both in the same first start.
                onCreateWithUi()
            }
            // An activity recreated for a configuration change does not bring the app back.
            if (startedActivities == 1 && !changingConfigurations) {
                onAppEnterForeground()
            }
            changingConfigurations = false
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities--
            changingConfigurations = activity.isChangingConfigurations
            if (startedActivities == 0 && !changingConfigurations) {
                onAppLeaveForeground()
            }
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        private const val PREFS = "co.selrania.application"
        private const val KEY_VERSION_CODE = "versionCode"
    }
}
