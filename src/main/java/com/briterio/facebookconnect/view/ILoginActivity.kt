/*
 * The callbacks a sign-in screen reports: the user logged in or skipped.
 */
package com.briterio.facebookconnect.view

/** A screen that offers the Facebook sign-in. */
interface ILoginActivity {

    /** What the user chose on it. */
    interface EventsListener {
        fun onLogin()
        fun onSkip()
    }
}
