/*
 * Shows the no-internet message in a long snackbar, which Snackbar.make attaches to a parent found
 * from the given view.
 */
package com.briterio.base.view

import android.view.View
import com.briterio.base.R
import com.google.android.material.snackbar.Snackbar

/** The app's snackbars. */
object BriterioSnackbar {

    /** Tells that the device has no internet connection, under [view]. */
    @JvmStatic
    fun showInternetSnackBar(view: View) {
        Snackbar.make(view, R.string.general_alert_no_internet, Snackbar.LENGTH_LONG).show()
    }
}
