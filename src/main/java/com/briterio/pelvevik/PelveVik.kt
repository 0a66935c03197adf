/*
 * Wraps the net.pelvevik SDK singleton behind static helpers that can be called from Java and
 * Kotlin. The helpers cover a stored opt-out flag, location permission checks, and starting and
 * stopping the SDK. enable builds a configuration from the app's keys and hands it to the SDK's
 * start, and the SDK reports the result through the status callback. That callback sets the
 * private enabled flag, and isEnabled combines this flag with an existing SDK instance. disable
 * stops the instance and clears the flag.
 */
package com.briterio.pelvevik

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import androidx.core.content.ContextCompat
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService
import com.briterio.base.CoreApp
import kotlin.jvm.JvmStatic
import net.pelvevik.android.core.ConfigurationBuilder
import net.pelvevik.android.core.StatusCallback
import net.pelvevik.android.geo.GeoModule

object PelveVik {

    private const val PREFS = "PelveVik"
    private const val PREF_KEY_ALLOWED = "allowed"
    /**
     * Set to true only by onStartUpSuccess, and set to false by onStartUpFailure and by disable.
     */
    private var enabled = false

    @JvmStatic
    fun init(context: Context) {
    }

    @JvmStatic
    fun isAllowed(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Not allowed while this app's Unity AR process is running
        val unityProcess = manager.runningAppProcesses.firstOrNull { it.processName == ".com.briterio.UnityAR" }
        // The uid check counts the process only when it runs under this app's own user id.
        val unityIsRunning = unityProcess != null && unityProcess.uid == Process.myUid()

        // The flag defaults to true, so a fresh install counts as allowed until the switch is
        // turned off.
        return context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean(PREF_KEY_ALLOWED, true) &&
                !unityIsRunning
    }

    @JvmStatic
    fun setAllowed(context: Context, value: Boolean) {
        // commit writes synchronously, so the value is stored before the caller goes on to start
        // or stop the SDK.
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_KEY_ALLOWED, value)
            .commit()
    }

    /**
     * True only after a successful start-up callback, and only while the SDK still has an
     * instance.
     */
    @JvmStatic
    val isEnabled: Boolean
        get() = net.pelvevik.android.core.PelveVik.getInstance() != null && enabled

    @JvmStatic
    fun enable(context: Context) {
        val app = CoreApp.from(context)

        // Configure the SDK
        val configuration = ConfigurationBuilder()
            .withAppKey(app.pelveVikApiKey)
            .withToken(app.pelveVikApiToken)
            .withSecret(app.pelveVikApiSecret)
            .withServiceNotificationInfo(
                context.getString(R.string.notification_pelvevik_title),
                R.drawable.ico_stat_notify
            )
            .withStatusCallback(object : StatusCallback {
                override fun onStartUpSuccess() {
                    // Once start-up succeeds, tags the SDK user with the app's generated UUID.
                    enabled = true

                    net.pelvevik.android.core.PelveVik.getInstance()?.setAlias(
                        "app_user_id",
                        CoreApp.from(context).generatedUUID
                    )
                }

                override fun onStartUpFailure(error: String) {
                    ServiceProvider.get(LoggingService::class.java).log(
                        this,
                        error
                    )
                    enabled = false
                }
            })
            .addModule(GeoModule())
            .build()

        // Start the SDK
        net.pelvevik.android.core.PelveVik.start(app, configuration)
    }

    @JvmStatic
    fun disable() {
        try {
            // Exceptions from stop are logged rather than thrown, and enabled is cleared either
            // way. With no instance, only the flag is cleared.
            net.pelvevik.android.core.PelveVik.getInstance()?.stop()
        }
        catch (e: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(this, e)
        }
        enabled = false
    }

    @JvmStatic
    fun hasRequiredPermissions(context: Context): Boolean {
        // Both coarse and fine location must be granted; if either one is missing, the result is
        // false.
        return PelveVik.hasPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) && PelveVik.hasPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    private fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

}
