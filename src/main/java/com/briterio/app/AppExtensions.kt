/*
 * Offers a start-up hook, init, that takes the Application and does nothing.
 */
package com.briterio.app

import android.app.Application

/** The place for this app's own start-up additions to the shared core; this build adds none. */
object AppExtensions {
    fun init(application: Application) {
    }
}
