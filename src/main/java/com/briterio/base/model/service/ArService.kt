/*
 * Answers from the package manager alone, with a camera feature check and a lookup of the ARCore
 * package.
 */
package com.briterio.base.model.service

import android.content.Context
import android.content.pm.PackageManager

/** Whether the device can show the map in augmented reality (Google Play services for AR). */
class ArService(context: Context) {

    private val context = context.applicationContext

    /** True where the device has a camera and ARCore is installed. */
    fun deviceSupportsAr(): Boolean? =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && isArCoreInstalled()

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the false
     * case; flags 0 ask for no extra data.
     */
    fun isArCoreInstalled(): Boolean = try {
        context.packageManager.getPackageInfo(AR_CORE_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private companion object {
        const val AR_CORE_PACKAGE = "com.google.ar.core"
    }
}
